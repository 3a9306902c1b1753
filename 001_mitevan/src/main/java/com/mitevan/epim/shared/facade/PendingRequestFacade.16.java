package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

public class PendingRequestFacade extends BaseFacade
{
    public PagedArrayList<PendingRequestRepositoryObject> getPagedPendingRequestRepositoryList(Long repoId, OrderedHashMap<Long, BformatAttr> hm, Long status, Long hasError, Date effectiveFromDate, Date effectiveToDate, Date expirationFromDate, Date expirationToDate, Long who, Date lastUpdatedFromDate, Date lastUpdatedToDate, Long itemId, Long formatAttrId, Long savedSetId, Long searchAttrId, Long operator, String searchValue, Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, String nameFilter, Bsession bsession)
        throws Exception
        {
        PagedArrayList<PendingRequestRepositoryObject> returnList = new PagedArrayList<PendingRequestRepositoryObject>();
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
            {
            getLogger().log(Level.FINE, "Enter");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");
            long count = 0;
            String countQuery="";
            String fromQuery="";
            String whereFilterQuery = "";
            if(formatAttrId != null)
                {
                countQuery = "SELECT COUNT (*) ";
                }
            else
                {
                countQuery = "SELECT COUNT (DISTINCT prd.PENDING_REQUEST_DETAIL_ID) ";
                }
            fromQuery  = "FROM B_PENDING_REQUEST AS pr " +
                         "INNER JOIN B_PENDING_REQUEST_DETAIL AS prd ON pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID ";
            if (hm != null && hm.size() > 0)
                {
                fromQuery += "INNER JOIN B_SNAPSHOT_" + repoId + " AS s ON prd.ITEM_ID = s.ITEM_ID ";
                }
            if (savedSetId != null)
                {
                fromQuery += "INNER JOIN B_SAVED_SET_ITEM AS ssi ON prd.ITEM_ID = ssi.ITEM_ID ";
                }
            if(searchAttrId != null || formatAttrId != null)
                {
                fromQuery += "INNER JOIN B_PENDING_REQUEST_ATTR AS pra ON prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID ";
                }
            whereFilterQuery += "WHERE (pr.PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST_REPO where MASTER_REPOSITORY_ID = ?)) ";
            if (nameFilter != null && nameFilter.length() > 0)
                {
                whereFilterQuery += "AND pr.NAME like ? ";
                }
            if (status != null)
                {
                whereFilterQuery += "AND prd.APPLIED_STATUS_CODE = ? ";
                }
            if (hasError != null)
                {
                whereFilterQuery += "AND prd.HAS_ERROR_IND = ? ";
                }
            if (effectiveFromDate != null)
                {
                whereFilterQuery += "AND pr.EFFECTIVE_DATE >= ? ";
                }
            if (effectiveToDate != null)
                {
                whereFilterQuery += "AND pr.EFFECTIVE_DATE <= ? ";
                }
            if (expirationFromDate != null)
                {
                whereFilterQuery += "AND pr.EXPIRATION_DATE >= ? ";
                }
            if (expirationToDate != null)
                {
                whereFilterQuery += "AND pr.EXPIRATION_DATE <= ? ";
                }
            if (who != null)
                {
                whereFilterQuery += "AND ((pr.LAST_UPDATE_BY = ?) OR " +
                    " (pr.LAST_UPDATE_BY IS NULL AND pr.CREATED_BY = ?))";
                }
            if (lastUpdatedFromDate != null)
                {
                whereFilterQuery += "AND ((pr.LAST_UPDATE_DATETIME >= ?) OR " +
                    " (pr.LAST_UPDATE_DATETIME IS NULL AND pr.CREATION_DATETIME >= ?))";
                }
            if (lastUpdatedToDate != null)
                {
                whereFilterQuery += "AND ((pr.LAST_UPDATE_DATETIME <= ?) OR " +
                    " (pr.LAST_UPDATE_DATETIME IS NULL AND pr.CREATION_DATETIME <= ?))";
                }
            if (savedSetId != null)
                {
                whereFilterQuery += "AND ssi.SAVED_SET_ID = ? ";
                }
            if (formatAttrId != null)
                {
                whereFilterQuery += "AND pra.FORMAT_ATTR_ID = ? ";
                }
            if (itemId != null)
                {
                whereFilterQuery += "AND prd.ITEM_ID = ? ";
                }
            if(searchAttrId != null)
                {
                if(searchAttrId.intValue() == -106)
                    {
                    whereFilterQuery += "AND prd.ITEM_ID = ? ";
                    }
                else if(operator != null && operator == 16)
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE LIKE ? ";
                    if(searchValue.endsWith("%") || searchValue.endsWith("*"))
                        {
                        searchValue = searchValue.substring(0, searchValue.length()-1);
                        }
                    if(searchValue.startsWith("%") || searchValue.startsWith("*"))
                        {
                        searchValue = searchValue.substring(1, searchValue.length());
                        }
                    searchValue = '%' + searchValue + '%';
                    }
                else if(operator != null && operator == 26)
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE LIKE ? ";
                    if(searchValue.endsWith("%") || searchValue.endsWith("*"))
                        {
                        searchValue = searchValue.substring(0, searchValue.length()-1);
                        }
                    if(searchValue.startsWith("%") || searchValue.startsWith("*"))
                        {
                        searchValue = searchValue.substring(1, searchValue.length());
                        }
                    searchValue = '%' + searchValue;
                    }
                else if(operator != null && operator == 25)
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE LIKE ? ";
                    if(searchValue.endsWith("%") || searchValue.endsWith("*"))
                        {
                        searchValue = searchValue.substring(0, searchValue.length()-1);
                        }
                    if(searchValue.startsWith("%") || searchValue.startsWith("*"))
                        {
                        searchValue = searchValue.substring(1, searchValue.length());
                        }
                    searchValue += '%';
                    }
                else
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE = ? ";
                    }
                }
            countQuery += (fromQuery + whereFilterQuery) ;

            getLogger().log(Level.INFO,"countQuery=" + countQuery);
            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);
            st.setLong(parameterIndex++, repoId);
            if (nameFilter != null && nameFilter.length() > 0)
                {
                String nFilter = nameFilter.replace('*', '%');
                if (!nFilter.endsWith("%"))
                    {
                    nFilter += "%";
                    }
                st.setString(parameterIndex++, nFilter);
                }
            if (status != null)
                {
                st.setLong(parameterIndex++, status.longValue());
                }
            if (hasError != null)
                {
                st.setLong(parameterIndex++, hasError.longValue());
                }
            if (effectiveFromDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveFromDate.getTime()));
                }
            if (effectiveToDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveToDate.getTime()));
                }
            if (expirationFromDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationFromDate.getTime()));
                }
            if (expirationToDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationToDate.getTime()));
                }
            if (who != null)
                {
                st.setLong(parameterIndex++, who.longValue());
                st.setLong(parameterIndex++, who.longValue());
                }
            if (lastUpdatedFromDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                }
            if (lastUpdatedToDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                }
            if (savedSetId != null)
                {
                st.setLong(parameterIndex++, savedSetId.longValue());
                }
            if (formatAttrId != null)
                {
                st.setLong(parameterIndex++, formatAttrId.longValue());
                }
            if (itemId != null)
                {
                st.setLong(parameterIndex++, itemId.longValue());
                }
            if(searchAttrId != null)
                {
                if(searchAttrId.intValue() == -106)
                    {
                    st.setLong(parameterIndex++, Long.parseLong(searchValue));
                    }
                else
                    {
                    st.setString(parameterIndex++, searchValue);
                    }
                }

            rs = st.executeQuery();
            if (rs != null)
                {
                while (rs.next())
                    {
                    count = rs.getLong(1);
                    if (rs.wasNull())
                        count = 0;
                    }
                rs.close();
                }
            st.close();
            conn.commit();

            returnList.setPages(count, currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());
            if (count > 0)
                {
                String query = "" +
                    "with PagedResult as ( " +
                    "SELECT prd.PENDING_REQUEST_DETAIL_ID, pr.PENDING_REQUEST_ID, prd.HAS_ERROR_IND, prd.APPLIED_STATUS_CODE, prd.APPROVAL_IND, " +
                    "pr.EFFECTIVE_DATE, pr.EXPIRATION_DATE, pr.REQUEST_STATUS, pr.APPROVAL_REQUIRED_IND, " +
                    "pr.REQUEST_TYPE, pr.NAME, pr.LAST_UPDATE_BY, pr.LAST_UPDATE_DATETIME, pr.CREATED_BY, pr.CREATION_DATETIME, pr.EXTERNAL_SESSION_INFO, " +
                    "prd.ITEM_ID, ";

                if(formatAttrId != null)
                    {
                    query += "pra.FORMAT_ATTR_ID, pra.PENDING_VALUE, pra.REVERT_VALUE, ";
                    }

                if (hm != null && hm.size() > 0)
                    {
                    Long attrId;
                    Iterator<Long> iterator = hm.getKeyList().iterator();
                    while (iterator.hasNext())
                        {
                        attrId = iterator.next();
                        query += "s.F_" + attrId + ", ";
                        }
                    }
                query += " row_number() over (order by ";
                if (sortBy != null && sortBy.trim().length() > 0)
                    {
                    if(sortBy.equals("ITEM_ID"))
                        {
                        sortBy = "prd.ITEM_ID";
                        }
                    if(sortBy.equals("PENDING_REQUEST_ID"))
                        {
                        sortBy = "pr.PENDING_REQUEST_ID";
                        }
                    query += sortBy;
                    if (sortAsc)
                        query += " ASC ";
                    else
                        query += " DESC ";
                    }
                else
                    {
                    query += "prd.PENDING_REQUEST_DETAIL_ID ASC";
                    }

                query += ") as RowNumber ";

                query += fromQuery;
                query += whereFilterQuery;
                query += ")  select *  from PagedResult  where ";
                query += "RowNumber between ? and ? ";

                getLogger().log(Level.INFO,"query=" + query);
                parameterIndex = 1;
                st = conn.prepareStatement(query);
                st.setLong(parameterIndex++, repoId);
                if (nameFilter != null && nameFilter.length() > 0)
                    {
                    String nFilter = nameFilter.replace('*', '%');
                    if (!nFilter.endsWith("%"))
                        {
                        nFilter += "%";
                        }
                    st.setString(parameterIndex++, nFilter);
                    }
                if (status != null)
                    {
                    st.setLong(parameterIndex++, status.longValue());
                    }
                if (hasError != null)
                    {
                    st.setLong(parameterIndex++, hasError.longValue());
                    }
                if (effectiveFromDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveFromDate.getTime()));
                    }
                if (effectiveToDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveToDate.getTime()));
                    }
                if (expirationFromDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationFromDate.getTime()));
                    }
                if (expirationToDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationToDate.getTime()));
                    }
                if (who != null)
                    {
                    st.setLong(parameterIndex++, who.longValue());
                    st.setLong(parameterIndex++, who.longValue());
                    }
                if (lastUpdatedFromDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                    }
                if (lastUpdatedToDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                    }
                if (savedSetId != null)
                    {
                    st.setLong(parameterIndex++, savedSetId.longValue());
                    }
                if (formatAttrId != null)
                    {
                    st.setLong(parameterIndex++, formatAttrId.longValue());
                    }
                if (itemId != null)
                    {
                    st.setLong(parameterIndex++, itemId.longValue());
                    }
                if(searchAttrId != null)
                    {
                    if(searchAttrId.intValue() == -106)
                        {
                        st.setLong(parameterIndex++, Long.parseLong(searchValue));
                        }
                    else
                        {
                        st.setString(parameterIndex++, searchValue);
                        }
                    }

                st.setLong(parameterIndex++, returnList.getStartRow());
                st.setLong(parameterIndex++, returnList.getEndRow());

                rs = st.executeQuery();
                if (rs != null)
                    {
                    while (rs.next())
                        {
                        parameterIndex = 1;

                        long longVal = rs.getLong(parameterIndex++);
                        String strVal = null;
                        Timestamp tsVal = null;
                        if (!rs.wasNull())
                            {
                            PendingRequestRepositoryObject prro = new PendingRequestRepositoryObject();
                            prro.setPendingRequestDetailId(new Long(longVal));
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setPendingRequestId(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setHasErrorInd(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setAppliedStatusCode(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setApprovalInd(new Long(longVal));
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setEffectiveDate(tsVal);
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setExpirationDate(tsVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setRequestStatus(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setApprovalRequiredInd(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setRequestType(new Long(longVal));
                                }
                            strVal = rs.getString(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setName(strVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setLastUpdatedBy(new Long(longVal));
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setLastUpdatedDateTime(tsVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setCreatedBy(new Long(longVal));
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setCreationDateTime(tsVal);
                                }
                            strVal = rs.getString(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setExternalSessionInfo(strVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setItemId(new Long(longVal));
                                }

                            if(formatAttrId != null)
                                {
                                String val, revertVal;
                                Long faId = null;
                                longVal = rs.getLong(parameterIndex++);
                                if(!rs.wasNull())
                                    faId = new Long(longVal);
                                val = rs.getString(parameterIndex++);
                                if(rs.wasNull())
                                    val = null;
                                revertVal = rs.getString(parameterIndex++);
                                if(rs.wasNull())
                                    revertVal = null;
                                prro.setValMap(faId, val);
                                prro.setRevertMap(faId, revertVal);
                                }

                            if (hm != null && hm.size() > 0)
                                {
                                prro.setAttrMap(hm);
                                Long attrId;
                                BformatAttr bfa;
                                String datateype;
                                Iterator<Long> iterator = hm.getKeyList().iterator();
                                while (iterator.hasNext())
                                    {
                                    attrId = iterator.next();
                                    bfa = hm.get(attrId);
                                    datateype = bfa.getDataType();
                                    String val = null;
                                    if ( datateype == null || datateype.length() == 0 )
                                        datateype = "VARCHAR";
                                    try
                                        {
                                        if ( datateype.equals("INTEGER"))
                                            {
                                            int intVal = rs.getInt(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(intVal);
                                                }
                                            }
                                        else if ( datateype.equals("DECIMAL"))
                                            {
                                            BigDecimal bgdVal = rs.getBigDecimal(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(bgdVal);
                                                }
                                            }
                                        else if ( datateype.equals("DATE"))
                                            {
                                            java.sql.Date dVal = rs.getDate(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = dVal.toString();
                                                }
                                            }
                                        else if ( datateype.equals("DATETIME"))
                                            {
                                            tsVal = rs.getTimestamp(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = tsVal.toString();
                                                }
                                            }
                                        else if ( datateype.equals("TIMESTAMP"))
                                            {
                                            tsVal = rs.getTimestamp(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = tsVal.toString();
                                                }
                                            }
                                        else if ( datateype.equals("BIGINT"))
                                            {
                                            longVal = rs.getLong(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(longVal);
                                                }
                                            }
                                        else if ( datateype.equals("SMALLINT"))
                                            {
                                            short shortVal = rs.getShort(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(shortVal);
                                                }
                                            }
                                        else if ( datateype.equals("BOOLEAN"))
                                            {
                                            boolean bval = rs.getBoolean(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(bval);
                                                }
                                            }
                                        else if ( datateype.equals("CURRENCY"))
                                            {
                                            BigDecimal bgdVal = rs.getBigDecimal(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(bgdVal);
                                                }
                                            }
                                        else
                                            {
                                            val = rs.getString(parameterIndex);
                                            if ( rs.wasNull() )
                                                {
                                                val = null;
                                                }
                                            }
                                        }
                                    catch (Exception e)
                                        {
                                        val = null;
                                        }
                                    parameterIndex++;
                                    prro.setValMap(attrId, val);
                                    }
                                }
                            returnList.add(prro);
                            }
                        }
                    rs.close();
                    }
                st.close();
                conn.commit();
                }
            }
        catch (Exception e)
            {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] messageArgs = new Object[]{};
            throw new CatalogException("pendingRequest.facade", "jobs.facade.error.getCurrentJobList", messageArgs, e, bsession);
            }
        finally {
            if (rs != null)
                {
                try {
                    rs.close();
                    } catch (Exception e) {}
                }
            if (st != null)
                {
                try {
                    st.close();
                    } catch (Exception e) {}
                }
            try {
                if (customConnection != null)
                    {
                    customConnection.closeIfLocal();
                    }
                } catch (Exception e) {}
            }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
        }

}
