/*
 * Holds one BmasterRepository reference, supplied through a constructor or the setter; the
 * no-argument constructor and the field default both leave it null, so getMasterRepository can
 * return null.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BmasterRepository;

public class MasterRepositoryMigrationObject {
    private BmasterRepository masterRepository = null;

    public MasterRepositoryMigrationObject() {
        masterRepository = null;
    }

    public MasterRepositoryMigrationObject(BmasterRepository masterRepository) {
        this.masterRepository = masterRepository;
    }

    public BmasterRepository getMasterRepository() {
        return masterRepository;
    }

    public void setMasterRepository(BmasterRepository masterRepository) {
        this.masterRepository = masterRepository;
    }
}
