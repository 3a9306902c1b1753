/*
 * Computes how many whole days have passed since a task's start date, stores that count on the
 * item, and flags the task as overdue or not by comparing the count with an allowed number of
 * days. getPropertyKeyList and getPropertyKeyTypeMap declare property keys; each key's configured
 * value names an item attribute or supplies a message text. validate looks those names up in the
 * property hash, reads the values from the item, and writes the day count and a status message
 * back to the item before returning the validation result.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class DueDateCalc extends
        BaseCustomValidationAction {
    private static final String TASK_ATTR = "PM Task Attribute";
    private static final String TASK_DATE_ATTR = "Creation Date Attribute";
    private static final String TASK_NUM_DAYS_TO_COMPELTE_ATTR = "Number of Due Date Attribute";
    private static final String TASK_STATUS_ATTR = "Due Date Status Attribute";
    private static final String TASK_OVERDUE_MSG = "Overdue Message";
    private static final String TASK_NOT_OVERDUE_MSG = "Not Overdue Message";
    private static final String TASK_NUM_DAYS_IN_PROGRESS_ATTR = "Number of Days In Progress Attribute";

    /**
     * Keys are returned in declaration order; validate reads each one's value from the property
     * hash.
     */
    public Collection<String> getPropertyKeyList() throws Exception {
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(TASK_ATTR);
        propertyList.add(TASK_DATE_ATTR);
        propertyList.add(TASK_NUM_DAYS_TO_COMPELTE_ATTR);
        propertyList.add(TASK_STATUS_ATTR);
        propertyList.add(TASK_OVERDUE_MSG);
        propertyList.add(TASK_NOT_OVERDUE_MSG);
        propertyList.add(TASK_NUM_DAYS_IN_PROGRESS_ATTR);

        return propertyList;
    }

    /**
     * Maps each property key to a three-element array whose last element is its display label; the
     * in-progress key is placed before the two message keys here, unlike in getPropertyKeyList.
     */
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap()
            throws Exception {
        OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
        propertyList.put(TASK_ATTR, new String[] { "0", "", "Task Attribute" });
        propertyList.put(TASK_DATE_ATTR, new String[] { "0", "",
                "Task Assigned Date Attribute" });
        propertyList.put(TASK_NUM_DAYS_TO_COMPELTE_ATTR, new String[] { "0",
                "", "Number of Days to Complete Attribute" });
        propertyList.put(TASK_STATUS_ATTR, new String[] { "0", "",
                "Task Status Attribute" });
        propertyList.put(TASK_NUM_DAYS_IN_PROGRESS_ATTR, new String[] { "0", "",
                "Number of Days In Progress Attribute" });
        propertyList.put(TASK_OVERDUE_MSG,
                new String[] { "0", "", "Overdue Message" });
        propertyList.put(TASK_NOT_OVERDUE_MSG, new String[] { "0", "",
                "Not Overdue Message" });

        return propertyList;
    }

    public boolean validate(String attrName, String attrValue,
            ItemObject itemData, HashMap<String, String> propertyHash,
            StringBuffer errMsg) throws Exception {

        getLogger().fine(new StringBuilder(
                "Enter with attrName = ").append(attrName).append(", attrValue = ")
                .append(attrValue).toString());

        // An empty or missing attribute name passes validation without reading or writing anything
        // on the item.
        if (attrName == null || attrName.length() == 0) {
            return true;
        } else {
            CustomRepositoryItem crItem = (CustomRepositoryItem) itemData;
            // Each property holds an attribute name, not a value; the values are fetched from the
            // item below by those names.
            String taskAttrName = propertyHash.get(TASK_ATTR);
            String createDateAttrName = propertyHash
                    .get(TASK_DATE_ATTR);
            String numberOfDaysToCompleteAttrName = propertyHash
                    .get(TASK_NUM_DAYS_TO_COMPELTE_ATTR);
            String numberOfDaysInProgressAttrName = propertyHash
                    .get(TASK_NUM_DAYS_IN_PROGRESS_ATTR);
            String durDateStatusAttrName = propertyHash
                    .get(TASK_STATUS_ATTR);
            String overdueMsg = propertyHash
                    .get(TASK_OVERDUE_MSG);
            String notOverDueMsg = propertyHash
                    .get(TASK_NOT_OVERDUE_MSG);

            String taskAttrVal = crItem
                    .getDataByFormatAttrName(taskAttrName);
            String createDateAttrVal = crItem
                    .getDataByFormatAttrName(createDateAttrName);
            String numberOfDueDateAttrVal = crItem
                    .getDataByFormatAttrName(numberOfDaysToCompleteAttrName);

            int diffDays = 0;

            // return false for exception error
            try {
                // Parsed first, so a missing or non-numeric allowed-days value makes
                // Long.parseLong throw into the catch before any attribute is written.
                long numOfDueDate = Long.parseLong(numberOfDueDateAttrVal);

                Date origData = DateUtility.getDateValue(createDateAttrVal);
                getLogger().fine(new StringBuilder(
                        "1 origData = ").append(String.valueOf(origData.getTime())).append("-")
                        .append(origData.toString()).toString());
                // Both dates are moved to the end of their day so the difference counts calendar
                // days rather than elapsed hours since the exact creation time.
                origData = DateUtility.setTimeToEndOfDay(origData);
                getLogger().fine(new StringBuilder(
                        "2 origData = ").append(String.valueOf(origData.getTime())).append("-")
                        .append(origData.toString()).toString());

                Date today = DateUtility.getNow();
                getLogger().fine(new StringBuilder(
                        "1 today = ").append(String.valueOf(today.getTime())).append("-")
                        .append(today.toString()).toString());
                today = DateUtility.setTimeToEndOfDay(today);
                getLogger().fine(new StringBuilder(
                        "2 today = ").append(String.valueOf(today.getTime())).append("-")
                        .append(today.toString()).toString());

                // Integer division by the milliseconds in one day; for a task created on the 1st
                // and checked on the 4th, both at end of day, this gives 3. A creation date later
                // than today gives a negative count.
                diffDays = (int) ((today.getTime() - origData.getTime()) / (24 * 60 * 60 * 1000));

                getLogger().fine(new StringBuilder(
                        "1 diff = ").append(diffDays).toString());

                // The day count is written for every item that reaches this point, including
                // completed tasks, before the status decision is made.
                itemData.updateItemDataByFormatAttrName(
                        numberOfDaysInProgressAttrName, new StringBuilder(
                                String.valueOf(diffDays)).toString(), false);
                // A missing task value, or one equal to Completed in any letter case, passes
                // validation and leaves the status attribute untouched.
                if (taskAttrVal == null
                        || taskAttrVal.equalsIgnoreCase("Completed")) {
                    return true;
                } else {
                    // Overdue only when strictly past the limit: with 5 allowed days, a count of 5
                    // is not overdue and a count of 6 is.
                    if (diffDays > numOfDueDate) {
                        itemData.updateItemDataByFormatAttrName(
                                durDateStatusAttrName, overdueMsg, false);
                        return false;
                    } else {
                        itemData.updateItemDataByFormatAttrName(
                                durDateStatusAttrName, notOverDueMsg, false);
                        return true;
                    }
                }
            } catch (Exception ex) {
                // Any failure in parsing, date handling or attribute updates ends here and fails
                // validation; only the printed stack trace records it.
                ex.printStackTrace();

                return false;
            }
        }
    }
}
