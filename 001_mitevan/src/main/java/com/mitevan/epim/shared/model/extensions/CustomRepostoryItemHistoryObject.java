/*
 * Extends BrepositoryItemHistory without adding members; its own serialVersionUID fixes the
 * serialized form of this subclass.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BrepositoryItemHistory;

public class CustomRepostoryItemHistoryObject extends BrepositoryItemHistory {

	private static final long serialVersionUID = -1571395904628901643L;

}
