/*
 * Declares a single boolean decision taken on a repository item; implementations may throw.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

public interface CustomCloneAction {
    public boolean determineCloneAction(CustomRepositoryItem itemObject) throws Exception;  
}
