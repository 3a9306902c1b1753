package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.List;

import org.hibernate.Session;

/**
 * Sample event handler. Each hook prints its inputs to standard output; exceptions raised inside
 * its try block are printed by message and not rethrown.
 */
public class TestEventHandler extends BaseExternalFunction {

	/**
	 * Post PLT action. PrintWriter is the log file writer.
	 */
	public void postPltAction(PrintWriter logFileWriter, Long importConfigId,
			Long jobId, String pltName) {
		// jobId must not be null: this line is outside the try, so a null id throws to the caller.
		System.out.print("jobId:" + jobId.toString());

		try {
			// The job history is both read and stored with the system user session rather than a
			// session tied to the import.
			HistoryFacade hf = HistoryFacade.getNewInstance();
			Bsession systemUserSession = DataAccessHelper.getSystemUserSession();

			// Get the corresponding job history
			BjobHistory jobHistory = hf.getJobHistory(jobId, systemUserSession);
			// Set the processing count with what ever value you need
			jobHistory.setProcessingCount(new Long(55));

			// Store the updated job history
			hf.storeJobHistory(jobHistory, systemUserSession);

		} catch (Exception e) {
			// Any failure, including a null job history, is only printed, and the method returns
			// normally.
			System.out
					.println(e.getMessage());
		}
	}

	/**
	 * Event handler for a saved item. Prints the given parameters and, when an
	 * item object is given, validates it against its catalog. Exceptions
	 * raised while validating are only printed.
	 */
	@Override
	public void doWork(String repositoryName, long itemId, int action,
			ItemObject currentItem, List<RepositoryItemDiff> diffList)
			throws Exception {
		System.out.print("Repository Name:" + repositoryName);
		System.out.print("item id:" + itemId);
		System.out.print("action:" + action);

		if (currentItem != null) {
			System.out.print("ItemObject:" + currentItem.toString());
		} else {
			System.out.print("ItemObject is null");
		}

		// An empty list prints the same "null" text as a null list.
		if (diffList != null && !diffList.isEmpty()) {
			System.out.print("diffList size:" + diffList.size());
		} else {
			System.out.print("diffList is null");
		}

		try {

			// The cast below requires the item to be a CustomRepositoryItem; otherwise the
			// ClassCastException is caught and printed.
			if (currentItem != null) {

				// Examples of the operations that can be performed
				Bsession tSess = currentItem.getCurSession();
				RepositoryFacade rf = RepositoryFacade.getNewInstance();
				BmasterRepository mr = rf.getMasterRepository(repositoryName,
						tSess);

				// Each lookup feeds the next: repository name to master repository, then master
				// detail, then the catalog for its profile.
				MasterDetailObject mdo = rf.getMasterDetail(
						mr.getMasterRepositoryId(), tSess);

				BaseCatalog bc = CatalogFactory.getInstance()
						.getCatalog(mdo.getBProfile(), tSess);
				bc.validateItem((CustomRepositoryItem) currentItem, mdo, tSess);
			}

			Thread.currentThread();

		} catch (Exception e) {
			// log any exception here. It is not necessary that all the
			// exceptions needs to be reported to the user
			System.out
					.println(e.getMessage());
		}
	}

	/**
	 * Event handler for a saved item with the Hibernate Session and JDBC
	 * connection supplied. Prints the given parameters and, when an item
	 * object is given, replaces its session with the admin session.
	 */
	@Override
	public void doWork(String repositoryName, long itemId, int action,
			ItemObject currentItem, List<RepositoryItemDiff> diffList,
			Session hSession, Connection conn) throws Exception {
		System.out.print("Repository Name:" + repositoryName);
		System.out.print("item id:" + itemId);
		System.out.print("action:" + action);

		if (currentItem != null) {
			System.out.print("ItemObject:" + currentItem.toString());
		} else {
			System.out.print("ItemObject is null");
		}

		if (diffList != null && !diffList.isEmpty()) {
			System.out.print("diffList size:" + diffList.size());
		} else {
			System.out.print("diffList is null");
		}

		try {

			if (currentItem != null) {

				// Examples of the operations that can be performed
				CustomRepositoryItem itemData = (CustomRepositoryItem) currentItem;
				System.out.print("user: " + itemData.getLastUpdateByLogin());

				// Updating the session associated with bitem with the EPIM
				// Admin session
				Bsession bSession = EpimCustomHelper.getAdminBsession();

				// The admin session replaces the item's own session, so any later use of this item
				// object sees the admin session.
				itemData.setCurSession(bSession);

			}

			Thread.currentThread();

		} catch (Exception e) {
			// log any exception here. It is not necessary that all the
			// exceptions needs to be reported to the user
			System.out
					.println(e.getMessage());
		}

	}

}
