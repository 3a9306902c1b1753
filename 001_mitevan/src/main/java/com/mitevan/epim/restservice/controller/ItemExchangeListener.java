/*
 * Handles Spring item-exchange events by publishing the event's item ids with the event's publish
 * spec and session. Each event opens a data-access session and connection, logs failures rather
 * than rethrowing them, and closes both resources in separate guarded steps.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.model.ItemExchangeEvent;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

import java.util.logging.Level;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ItemExchangeListener implements ApplicationListener<ItemExchangeEvent>{

	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger =  logManager.getLogger("com.mitevan.epim.io");

	@Override
	public void onApplicationEvent(ItemExchangeEvent event) {
		logger.log(Level.INFO, "Received spring custom event - " + event.getItemIdList());

		try {
			DataAccessHelper.openSession();
			DataAccessHelper.openConnection();
			PubSpecObj pubSpecObj = event.getPubSpecObj();
			// Set before publishing so the engine receives the spec with sync already on.
			pubSpecObj.setSync(true);

			CatalogPublishEngine pubEngine = new CatalogPublishEngine(event.getBsession());
			pubEngine.publishItem(event.getItemIdList(), event.getPubSpecObj(), null, event.getBsession());
		} catch(Exception e) {
			// The exception itself is neither logged nor rethrown; only the session id and item
			// ids are recorded.
			logger.log(Level.SEVERE, "Item template search failed for session " + event.getBsession().getSessionId()
					+  " on items: " + event.getItemIdList());
		} finally {
			// close quietly; a failure here must not hide the publish result
			try {
				DataAccessHelper.closeSession();
			} catch(Exception e) {}
			// A separate try lets the connection still close when closing the session throws.
			try {
				DataAccessHelper.closeConnection();
			} catch(Exception e) {}
		}
	}
	
}
