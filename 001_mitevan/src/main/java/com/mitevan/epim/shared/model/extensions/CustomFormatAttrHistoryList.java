/*
 * Carries a list of format attribute history records and a separate row count. Nothing ties
 * totalRows to items.size(), so the count can be larger than the list it travels with. The default
 * constructor starts at zero rows with an empty list.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttrHistory;

import java.util.ArrayList;

public class CustomFormatAttrHistoryList {
    private Long totalRows = new Long( 0 );
    private ArrayList<BformatAttrHistory> items = new ArrayList<BformatAttrHistory>();

    public CustomFormatAttrHistoryList()
    {}

    public CustomFormatAttrHistoryList( Long numRows, ArrayList<BformatAttrHistory> inItems )
    {
        totalRows = numRows;
        items = inItems;
    }

    public void setItems( ArrayList<BformatAttrHistory> inItems ) {
        items = inItems;
    }

    public ArrayList<BformatAttrHistory> getItems() {
        return items;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Long inTotalRows) {
        totalRows = inTotalRows;
    }

}
