/*
 * Capability record built on CodeSetBasicDTO that keeps its own name field and overrides the
 * inherited name accessors, so the parent's name field stays unset when this type's setName is
 * used.
 */
package com.mitevan.epim.restservice.model;

public class CapabilityDTO extends CodeSetBasicDTO{
    private Long capabilityId;
    private String name;
    private Long typeInd;
    /**
     * Indicators are plain nullable Longs; no values are checked here.
     */
    private Long     disabledInd;    
    private String uuid;
    
	public Long getCapabilityId() {
		return capabilityId;
	}
	public void setCapabilityId(Long capabilityId) {
		this.capabilityId = capabilityId;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public Long getTypeInd() {
		return typeInd;
	}
	public void setTypeInd(Long typeInd) {
		this.typeInd = typeInd;
	}
    public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	/**
	 * @return the disabledInd
	 */
	public Long getDisabledInd() {
		return disabledInd;
	}
	/**
	 * @param disabledInd the disabledInd to set
	 */
	public void setDisabledInd(Long disabledInd) {
		this.disabledInd = disabledInd;
	}
	

}
