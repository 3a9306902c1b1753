/*
 * Carries a JDBC ResultSet together with the repository id it came from and a total row count,
 * each as a plain settable field. The no-argument constructor leaves all three null, and nothing
 * here closes the result set.
 */
package com.mitevan.epim.shared.model.extensions;

import java.sql.ResultSet;

public class CustomUserResults {

	private ResultSet resultSet;
	private Long repositoryId;
	private Long totalRows;
	
	public CustomUserResults() {}

	public CustomUserResults(ResultSet rs, Long repId, Long numRows) {
		this.resultSet = rs;
		this.repositoryId = repId;
		this.totalRows = numRows;
	}
	
	public void setResultSet(ResultSet inResultSet) {
		this.resultSet = inResultSet;
	}

	public ResultSet getResultSet() {
		return this.resultSet;
	}
	
	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repId) {
		this.repositoryId = repId;
	}
	
	public Long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(Long numRows) {
		this.totalRows = numRows;
	}
}
