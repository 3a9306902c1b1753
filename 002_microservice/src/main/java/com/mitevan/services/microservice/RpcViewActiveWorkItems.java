/*
 * Answers an RPC request by reading optional filter fields from the JSON body, querying active
 * work items through EpimUtils.getActiveWorkItems, and returning up to a row limit of them as a
 * JSON array. Every outcome, errors included, comes back as status code 200 with a JSON string
 * body whose status and message fields tell success from failure.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for the active work item view; processRequest does all the work and keeps no state
 * between calls.
 */
public class RpcViewActiveWorkItems extends RpcBase
{
    /**
     * Protected, so only code in this package or a subclass can create the handler.
     */
    protected RpcViewActiveWorkItems()
    {
    }

    /**
     * A null body leaves every filter null and the limit at 500; the login, user id and token
     * arguments are not read by this method.
     */
    @Override
    public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, 
        String ewToken)
    {
        String respMessage = "Retrieved Active Work Items Successfully";
        String respStatus = "Success";

        String processingClassName = null;
        JSONObject response = new JSONObject();
        JSONObject resp = new JSONObject();

        String setDefaultStr = null;
        String workflowName = null;
        String taskName = null;
        String creationDateFrom = null;
        String creationDateTo = null;
        String activityName = null;
        String userLogin = null;
        String internalRecordId = null;
        String updatedDateFrom = null;
        String updatedDateTo = null;
        String maxRowsStr = "500";

        int maxRows = 500;

        try
        {
            //
            //-- NOTE -- this request allows unathenticated userid
            //
            if (body != null)
            {
                setDefaultStr = getParameter(body, "setDefault", null);
                workflowName = getParameter(body, "workflowName", null);
                taskName = getParameter(body, "taskName", null);
                creationDateFrom = getParameter(body, "creationDateFrom", null);
                creationDateTo = getParameter(body, "creationDateTo", null);
                activityName = getParameter(body, "activityName", null);
                userLogin = getParameter(body, "userLogin", null);
                internalRecordId = getParameter(body, "internalRecordId", null);
                updatedDateFrom = getParameter(body, "updatedDateFrom", null);
                updatedDateTo = getParameter(body, "updatedDateTo", null);
                // A missing maxRowsStr field also yields "500", so the limit only changes when the
                // caller sends that exact key.
                maxRowsStr = getParameter(body, "maxRowsStr", "500");
            }

            if (debugEnabled)
            {
                System.out.println("RpcViewActiveWorkItems:  " + 
                    "parameters:"
                    + "  setDefault = " + setDefaultStr
                    + "  workflowName = " + workflowName
                    + "  taskName = " + taskName
                    + "  creationDateFrom = " + creationDateFrom
                    + "  creationDateTo = " + creationDateTo
                    + "  activityName = " + activityName
                    + "  userLogin = " + userLogin
                    + "  internalRecordId = " + internalRecordId
                    + "  updatedDateFrom = " + updatedDateFrom
                    + "  updatedDateTo = " + updatedDateTo
                    + "  maxRowsStr = " + maxRowsStr
                );
            }

            // A blank value keeps the default 500, while a non-numeric value such as "abc" throws
            // NumberFormatException, which the catch below turns into a Failed status.
            if (maxRowsStr != null && maxRowsStr.trim().length() > 0)
            {
                maxRows = Integer.parseInt(maxRowsStr);
            }

            boolean setDefault = false;
            // Only a case-insensitive "true" enables the flag; values such as "yes" or "1" leave
            // it false.
            if (setDefaultStr != null && setDefaultStr.equalsIgnoreCase("true"))
            {
                setDefault = true;
            }

            if (debugEnabled)
            {
                System.out.println("RpcViewActiveWorkItems:  " + 
                    "calling EpimUtils.getActiveWorkItems()...");
            }

            //
            // query - active work items
            //
            TreeMap<String, HashMap<String, String>> activeWorkItemsMap = 
                EpimUtils.getActiveWorkItems(setDefault, 
                    workflowName, taskName, creationDateFrom, creationDateTo,
                    activityName, userLogin, null, internalRecordId,
                    updatedDateFrom, updatedDateTo);
            System.out.println("RpcViewActiveWorkItems:  " + 
                "activeWorkItemsMap=" + activeWorkItemsMap);

            JSONArray workItems = new JSONArray();

            // The TreeMap yields keys in ascending string order, so the limit keeps the
            // lowest-sorting ids; with keys "a", "b", "c" and maxRows 2, only "a" and "b" are
            // returned.
            Iterator<String> wiv = activeWorkItemsMap.keySet().iterator();
            int rowCount = 0;
            // An empty map, or a maxRows of zero or below, leaves the array empty, which is still
            // reported as Success.
            if (activeWorkItemsMap.size() > 0) 
            {
                // return at most maxRows work items
                for (int row=0; wiv.hasNext() && row < maxRows; row++)
                {
                    String wivId = wiv.next();
                        
                    HashMap<String, String> rowMap = activeWorkItemsMap.get(wivId);
    
                    // Each row's string map becomes one JSON object whose keys are the map keys
                    // returned by the query.
                    JSONObject wij = new JSONObject(rowMap);

                    workItems.put(wij);
                }
            }

            // Added only when no exception occurred, so a failed response carries message and
            // status but no workItems key.
            resp.put("workItems", workItems);
        }
        catch (Exception e)
        {
            System.out.println("Unexpected error with getting getting active work items: " + 
                e.getMessage());
            e.printStackTrace();

            // The exception text is passed back to the caller in the message field.
            respMessage = "Unexpected error with getting active work items: " + 
                e.getMessage();
            respStatus = "Failed";
        }

        resp.put("message", respMessage);
        resp.put("status", respStatus);

        // The code is 200 even when respStatus is Failed, so callers must read the status field
        // inside Body.
        response.put("StatusCode", 200);
        // Body holds resp serialized as a string rather than as a nested JSON object.
        response.put("Body", resp.toString());

        return response;
    }

}
