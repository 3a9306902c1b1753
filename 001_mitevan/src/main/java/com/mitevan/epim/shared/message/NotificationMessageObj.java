/*
 * Holds a serializable notification: a type code, a creation time in epoch milliseconds, an error
 * text and an optional map of extra data. Both constructors stamp the current time. The
 * no-argument constructor leaves the type at 0, which matches none of the declared constants, so
 * the type must be set afterwards. The map's value type is a wildcard, so readers get values only
 * as Object and must cast them themselves.
 */
package com.mitevan.epim.shared.message;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationMessageObj implements Serializable {
  private static final long serialVersionUID = 20050101001L;   // change this if you change the serialized format for this object
  /**
   * The codes fall into groups: -1 for errors, 1 and 2, then 11 to 14 for batch, job and
   * server-start notices, then 100, 200 and 300 for events, workflow and search.
   */
  public static final int NOTIFICATION_TYPE_ERROR = -1;
  public static final int NOTIFICATION_TYPE_JOBS = 1;
  public static final int NOTIFICATION_TYPE_CLEAN_UP = 2;
  public static final int NOTIFICATION_TYPE_BATCH_JOB = 11;
  public static final int NOTIFICATION_TYPE_CHECK_BATCH_STATUS = 12;
  public static final int NOTIFICATION_TYPE_CHECK_JOBS = 13;
  public static final int NOTIFICATION_TYPE_SERVER_START = 14;
  public static final int NOTIFICATION_TYPE_EVENT = 100;
  public static final int NOTIFICATION_TYPE_WORK_FLOW = 200;      // use for workflow message
  public static final int NOTIFICATION_TYPE_ELASTIC_SEARCH = 300;      // use for ElasticSearch message

  private long creationTimeStamp_;
  private int notificationTypeCode_;
  /**
   * Starts as an empty string rather than null, so getErrorString returns "" until it is set;
   * setErrorString also accepts null.
   */
  private String errorString_ = "";
  private HashMap<String, ?> msgInfoHashMap_ = null;  // used to pass specific required data for various notifications

  public NotificationMessageObj() {
    creationTimeStamp_ = System.currentTimeMillis();
  }

  public NotificationMessageObj(int notificationTypeCode) {
    creationTimeStamp_ = System.currentTimeMillis();
    notificationTypeCode_ = notificationTypeCode;
  }

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  public long getCreationTimeStamp() {
    return creationTimeStamp_;
  }

  public void setCreationTimeStamp(long creationTimeStamp) {
    creationTimeStamp_ = creationTimeStamp;
  }

  public String getErrorString() {
    return errorString_;
  }

  public void setErrorString(String errorString) {
    errorString_ = errorString;
  }

  public HashMap<String, ?> getMsgInfoHashMap() {
    return msgInfoHashMap_;
  }

  public void setMsgInfoHashMap(HashMap<String, ?> msgInfoHashMap) {
    // Stores the caller's map reference, so later changes the caller makes to that map show up
    // here and are serialized with this object.
    msgInfoHashMap_ = msgInfoHashMap;
  }

  public int getNotificationTypeCode() {
    return notificationTypeCode_;
  }

  public void setNotificationTypeCode(int notificationTypeCode) {
    notificationTypeCode_ = notificationTypeCode;
  }
}
