package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Test data and messages shared by the job tests of this package. */
final class JobTestData {

    /** a profile of the given type with one attribute per name (special function when non-zero) and its repository */
    static BmasterRepository repo(String name, String typeCode, String[] names, long[] special, Long codeSetId, Bsession bsession) throws Exception {
        ProfileFacade pf = ProfileFacade.getInstance();
        Bprofile p = new Bprofile();
        p.setName(name + "_profile");
        p.setFormatTypeCode(typeCode);
        p.setProfileId(-1L);
        pf.storeDetailedProfile(p, null, null, null, null, null, null, null, null, true, bsession);
        BattrTab tab = new BattrTab(); tab.setAttrTabId(-1L); tab.setName("Main"); tab.setSequenceNum(1L); tab.setProfileId(p.getProfileId());
        tab = pf.storeAttrTab(tab, bsession, true);
        BattrGroup grp = new BattrGroup(); grp.setAttrGroupId(-1L); grp.setName("General"); grp.setSequenceNum(1L); grp.setProfileId(p.getProfileId()); grp.setBattrTab(tab);
        grp = pf.storeAttrGroup(grp, bsession, true);
        List<BformatAttr> attrs = new ArrayList<BformatAttr>();
        for (int i = 0; i < names.length; i++) {
            Battr at = new Battr(); at.setAttrId(-1L - i); at.setName(name + "_" + names[i]); at.setDataType("VARCHAR"); at.setAttributeSize(100L);
            BformatAttr fa = new BformatAttr(); fa.setFormatAttrId(-10L - i); fa.setBattr(at); fa.setName(names[i]); fa.setDataType("VARCHAR"); fa.setBattrGroup(grp);
            fa.setAttributeSize(100L); fa.setSequenceNum((long) i + 1);
            if (special[i] != 0) fa.setSpecialFunctionInd(special[i]);
            if (special[i] == 48) fa.setBcodeSet(pf.getCodeSet(codeSetId, bsession));
            if (i == 0) fa.setPkeySeqNum(1L);
            attrs.add(fa);
        }
        pf.storeDetailedProfile(p, attrs, null, null, null, null, null, null, null, true, bsession);
        BrepositoryGroup g = RepositoryFacade.getInstance().getRepositoryGroup(name + "_group", null, bsession);
        if (g == null) {
            g = new BrepositoryGroup(); g.setName(name + "_group");
            g = RepositoryFacade.getInstance().storeRepositoryGroup(g, bsession);
        }
        BmasterRepository r = new BmasterRepository();
        r.setName(name); r.setTabName(name); r.setValidInd(1L); r.setBprofile(pf.getProfile(p.getProfileId(), bsession)); r.setBrepositoryGroup(g);
        r.setTrackItemHistoryInd(0L); r.setAutoPublishInd(0L); r.setAutoSyncInd(0L); r.setDamUseInd(0L); r.setStagingProductionInd(0L); r.setAutoGtinInd(0L);
        r.setSequenceNum(1L);
        BtradingPartner tp = new BtradingPartner(); tp.setName(name + "_tp");
        tp = TradingPartnerFacade.getInstance().storeTradingPartner(tp, bsession);
        r.setBtradingPartnerByOwnerTradingPartnerId(tp); r.setBtradingPartnerByTargetTradingPartnerId(tp);
        List<BrepositoryFmtAttrMapping> maps = new ArrayList<BrepositoryFmtAttrMapping>();
        for (BformatAttr fa : attrs) { BrepositoryFmtAttrMapping m = new BrepositoryFmtAttrMapping(); m.setBformatAttr(fa); m.setSearchableInd(1L); maps.add(m); }
        r = RepositoryFacade.getInstance().storeMasterRepository(r, maps, bsession);
        return r;
    }

    static NotificationMessageObj message(int type, HashMap<String, Object> msgHash) {
        NotificationMessageObj msg = new NotificationMessageObj(type);
        msg.setMsgInfoHashMap(msgHash);
        return msg;
    }
}
