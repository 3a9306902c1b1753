package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.controller.RepositoryController;
import com.mitevan.epim.restservice.model.CustomRepositoryRowDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.LinkChildRepositoryDTO;
import com.mitevan.epim.restservice.model.LinkDisplayAttrDTO;
import com.mitevan.epim.restservice.model.LinkJoinConditionDTO;
import com.mitevan.epim.restservice.model.LinkOperationDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.restservice.model.NamedEventAttrDTO;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.NamedEventDetailDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;

/**
 * Static converters from persistence and extension objects to REST DTOs. Every copyObj returns
 * null for a null source, and several attach a HATEOAS self link.
 */
public class ObjCopyUtil {
	/**
	 * Captured once when the class loads, so later changes to the JVM default zone do not affect
	 * the date conversions below.
	 */
	static ZoneId zoneId = ZoneId.systemDefault();

	public static LinkJoinConditionDTO copyObj(BlinkJoinCondition srcObj) throws Exception {
		if (srcObj == null) return null;
		LinkJoinConditionDTO newObj = new LinkJoinConditionDTO();
		// copyProperties copies only same-named properties. Ids of related entities are set by
		// hand below and are left unset when the related entity is null.
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getBformatAttrByParentFormatAttrId() != null)
			newObj.setParentAttributeId(srcObj.getBformatAttrByParentFormatAttrId().getFormatAttrId());
		if (srcObj.getBformatAttrByChildFormatAttrId() != null)
			newObj.setChildAttributeId(srcObj.getBformatAttrByChildFormatAttrId().getFormatAttrId());
		return newObj;
	}

	public static LinkDisplayAttrDTO copyObj(BlinkDisplayAttr srcObj) throws Exception {
		if (srcObj == null) return null;
		LinkDisplayAttrDTO newObj = new LinkDisplayAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getBformatAttr() != null)
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		if (srcObj.getBlinkRelationshipByLinkRelationshipId() != null)
			newObj.setLinkId(srcObj.getBlinkRelationshipByLinkRelationshipId().getLinkRelationshipId());
		// A null property yields a null DTO property, because the property overload returns null
		// for null input.
		PropertyDTO obj = ObjCopyUtil.copyObj(srcObj.getBproperty());
		newObj.setProperty(obj);
		return newObj;
	}

	/**
	 * Builds a link relationship DTO. Related ids, child lists, properties and display flags are
	 * filled only when includeDedail is true.
	 */
	public static LinkRelationshipDTO copyObj(BlinkRelationship srcObj, BmasterRepository bmr, boolean includeDedail) throws Exception {
		if (srcObj == null) return null;
		LinkRelationshipDTO newObj = new LinkRelationshipDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj); 

		// Everything in this block is copied only when detail is requested. Otherwise the DTO
		// carries just the bean-copied fields and the self link.
		if (includeDedail)
		{
			BattrGroup bag = srcObj.getBattrGroup();
			if (bag != null)
				newObj.setAttrGroupId(bag.getAttrGroupId());		
			if (srcObj.getBmasterRepository() != null)
				newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
			if (srcObj.getBattrGroup() != null)
				newObj.setAttrGroupId(srcObj.getBattrGroup().getAttrGroupId());
			if (srcObj.getBformatAttr() != null)
				newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
			if (srcObj.getBlinkChildRepositories() != null) {
				for (BlinkChildRepository bObj : srcObj.getBlinkChildRepositories()) {
					LinkChildRepositoryDTO obj = copyObj(bObj);
					newObj.setLinkChildRepo(obj);
				}
			}
			if (srcObj.getBlinkJoinConditions() != null) {
				ArrayList<LinkJoinConditionDTO> objList  = new ArrayList<LinkJoinConditionDTO>();
				// Each list is attached before it is filled. A present but empty source collection
				// therefore yields an empty list, while a null source leaves the field unset.
				newObj.setLinkJoinConditionList(objList);
				LinkJoinConditionDTO obj;
				for (BlinkJoinCondition bObj : srcObj.getBlinkJoinConditions()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkOperations() != null) {
				ArrayList<LinkOperationDTO> objList  = new ArrayList<LinkOperationDTO>();
				newObj.setLinkOperationList(objList);
				LinkOperationDTO obj;
				for (BlinkOperation bObj : srcObj.getBlinkOperations()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
				ArrayList<LinkDisplayAttrDTO> objList  = new ArrayList<LinkDisplayAttrDTO>();
				newObj.setDisplayAttrList(objList);
				LinkDisplayAttrDTO obj;
				for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrsForLinkRelationshipId()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkDisplayAttrsForNestedParentLinkRelId() != null) {
				ArrayList<LinkDisplayAttrDTO> objList  = new ArrayList<LinkDisplayAttrDTO>();
				newObj.setDisplayAttrListForNestedParentLink(objList);
				LinkDisplayAttrDTO obj;
				for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrsForNestedParentLinkRelId()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBlinkDisplayAttrsForNestedChildLinkRelId() != null) {
				ArrayList<LinkDisplayAttrDTO> objList  = new ArrayList<LinkDisplayAttrDTO>();
				newObj.setDisplayAttrListForNestedChildLink(objList);
				LinkDisplayAttrDTO obj;
				for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrsForNestedChildLinkRelId()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}
			if (srcObj.getBproperties() != null) {
				ArrayList<PropertyDTO> objList  = new ArrayList<PropertyDTO>();
				newObj.setPropertyList(objList);
				PropertyDTO obj;
				for (Bproperty bObj : srcObj.getBproperties()) {
					obj = copyObj(bObj);
					objList.add(obj);
				}
			}

			// general display indicator is a bit mask of the places the link is shown
			if (srcObj.getGeneralDisplayInd() != null)
			{
				newObj.setGeneralDisplayList(new ArrayList<String>());
				// Each bit adds one label, checked from lowest bit to highest. For example, 0x13
				// (19) gives UserPref, Search, Report. Bits above 0x10 are ignored, and a value of
				// 0 gives an empty, non-null list.
				int gdiBitMask = srcObj.getGeneralDisplayInd().intValue();
				if ((gdiBitMask & 1)!= 0)
					newObj.getGeneralDisplayList().add("UserPref");

				if  ((gdiBitMask & 2)!= 0)
					newObj.getGeneralDisplayList().add("Search");

				if  ((gdiBitMask & 4)!= 0)
					newObj.getGeneralDisplayList().add("Import");

				if  ((gdiBitMask & 8)!= 0)
					newObj.getGeneralDisplayList().add("Export");

				if  ((gdiBitMask & 0x10)!= 0)
					newObj.getGeneralDisplayList().add("Report");
			}
		}
		// The self link repeats the includeDedail flag, so following it returns the same level of
		// detail. The link is added even when no detail was copied.
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class)
				.getLinkRelationshipById(srcObj.getLinkRelationshipId(), includeDedail)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	public static SimpleListDTO copyObj(CustomSnapshotValueList srcObj) throws Exception {
		if (srcObj == null) return null;
		SimpleListDTO newObj = new SimpleListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		if (srcObj.getAttributeValues() != null)
		{
			// A LinkedHashMap keeps the source's iteration order. Long values are turned into
			// strings for the DTO.
			newObj.setItemHash(new LinkedHashMap<String, String>());
			for (Map.Entry<String, Long> item : srcObj.getAttributeValues().entrySet())
				newObj.getItemHash().put(item.getKey(), item.getValue().toString());
		}
		return newObj;
	}

	public static SimpleListDTO copyObj(OrderedHashMap srcObj) throws Exception {
		if (srcObj == null) return null;
		SimpleListDTO newObj = new SimpleListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setItemHash(srcObj);
		return newObj;
	}

	public static ItemListDTO copyObj(CustomRepositoryItemList srcObj) throws Exception {
		if (srcObj == null) return null;
		ItemListDTO newObj = new ItemListDTO();
		// A missing row total is reported as 0 rather than null.
		newObj.setSearchTotal((srcObj.getTotalRows()==null)?0L:srcObj.getTotalRows());
		// Null entries are kept as nulls in the item list so that positions match the source. This
		// count includes them.
		newObj.setReturnTotal((srcObj.getItems()==null)?0:srcObj.getItems().size());
		newObj.setItemList(new ArrayList<ItemDTO>());

		ItemDTO obj; 
		if (srcObj.getItems() != null)			
			for (CustomRepositoryItem item : srcObj.getItemsCustomRepostoryItemList()) {
				if (item != null) {
					// Items in a list are copied with the least detail, to keep list responses
					// small.
					obj = ObjCopyUtil.copyObj(item, null,false,false);
					newObj.getItemList().add(obj);
				} else
					newObj.getItemList().add(null);
			}

		return newObj;
	}


	public static NamedEventDTO copyObj(PendingRequestRepositoryObject srcObj) throws Exception {
		if (srcObj == null) return null;
		NamedEventDTO newObj = new NamedEventDTO();
		// Bean copy first, then the id under its DTO name, so the explicit setters are not
		// overwritten.
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNamedEventId(srcObj.getPendingRequestId());
		newObj.setValMap(srcObj.getValMap());
		newObj.setRevertMap(srcObj.getRevertMap());

		if (srcObj.getCreationDateTime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDateTime().toLocalDateTime());
		if (srcObj.getLastUpdatedDateTime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdatedDateTime().toLocalDateTime());
		if (srcObj.getEffectiveDate() != null) {
			// Effective and expiration dates are read as wall-clock time in the server's default
			// zone and re-expressed as UTC wall-clock time. For example, 10:00 on a server at
			// UTC+2 becomes 08:00. Creation and last-update times are passed through without this
			// shift.
			ZonedDateTime localTime = srcObj.getEffectiveDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setEffectiveDate(utcTime.toLocalDateTime());
		}
		if (srcObj.getExpirationDate() != null) {
			ZonedDateTime localTime = srcObj.getExpirationDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setExpirationDate(utcTime.toLocalDateTime());
		}

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class)
				.getNamedEventById(srcObj.getPendingRequestId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	public static NamedEventDTO copyObj(BpendingRequest srcObj) throws Exception {
		if (srcObj == null) return null;
		NamedEventDTO newObj = new NamedEventDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNamedEventId(srcObj.getPendingRequestId());

		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		if (srcObj.getEffectiveDate() != null) {
			// Same default-zone-to-UTC shift as for pending request objects, so both sources give
			// named events comparable dates.
			ZonedDateTime localTime = srcObj.getEffectiveDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setEffectiveDate(utcTime.toLocalDateTime());
		}
		if (srcObj.getExpirationDate() != null) {
			ZonedDateTime localTime = srcObj.getExpirationDate().toLocalDateTime().atZone(zoneId);
			ZonedDateTime utcTime = localTime.withZoneSameInstant(ZoneId.of("UTC"));
			newObj.setExpirationDate(utcTime.toLocalDateTime());
		}

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class)
				.getNamedEventById(srcObj.getPendingRequestId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * Attribute rows are copied only when includeDedail is true.
	 */
	public static NamedEventDetailDTO copyObj(BpendingRequestDetail srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null) return null;
		NamedEventDetailDTO newObj = new NamedEventDetailDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNamedEventDetailId( srcObj.getPendingRequestDetailId());

		NamedEventAttrDTO obj;
		List<NamedEventAttrDTO> eventAttrList = new ArrayList<NamedEventAttrDTO>();
		// Always set, so callers get an empty list rather than null when detail is off or the
		// source has no attributes.
		newObj.setBpendingRequestAttrs(eventAttrList);
		if (includeDedail && srcObj.getBpendingRequestAttrs() != null) 
			for (BpendingRequestAttr bObj : srcObj.getBpendingRequestAttrs()) {
				obj = copyObj(bObj);
				eventAttrList.add(obj);
			}				

		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class)
				.getNamedEventById(srcObj.getPendingRequestDetailId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	public static NamedEventAttrDTO copyObj(BpendingRequestAttr srcObj) throws Exception {
		if (srcObj == null) return null;
		NamedEventAttrDTO newObj = new NamedEventAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setNameEventAttrId( srcObj.getPendingRequestAttrId());
		if (srcObj.getBformatAttr() != null) 
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		return newObj;
	}

	/**
	 * Copies a linked item view: header columns, rows limited by the header's attribute columns,
	 * and the link operations that apply to the item's side of the relationship.
	 */
	public static LinkedItemListDTO copyObj(LinkedItemObj srcObj, BlinkRelationship lr) throws Exception {
		if (srcObj == null) return null;
		LinkedItemListDTO newObj = new LinkedItemListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setAttrGroupId((srcObj.getBattrGroup()==null)?null:srcObj.getBattrGroup().getAttrGroupId());

		MainTableHeaderDTO obj;
		// Collects the displayed attribute columns as "F_" plus the format attribute id (id 42
		// gives "F_42"). The set is filled completely before any row is copied, because every row
		// copy receives it.
		Set<String> fmtAttrFnameSet = new HashSet<String>();
		if (srcObj.getDisplayHeaderList() != null) {
			ArrayList<MainTableHeaderDTO> objList  = new ArrayList<MainTableHeaderDTO>();
			newObj.setDisplayHeaderList(objList);
			for (MainTableHeader child : srcObj.getDisplayHeaderList()) {
				obj = copyObj(child,new Long(2),false);
				objList.add(obj);
				if (child.getBformatAttr() != null) {
					fmtAttrFnameSet.add(new StringBuilder("F_").append(child.getBformatAttr().getFormatAttrId()).toString());
				}
			}
		}		

		if (srcObj.getDisplayItemList() != null) {
			ArrayList<CustomRepositoryRowDTO> objList  = new ArrayList<CustomRepositoryRowDTO>();
			newObj.setDisplayItemList(objList);
			CustomRepositoryRowDTO obj2;							
			for (CustomRepositoryRow child : srcObj.getDisplayItemList()) {
				obj2 = copyObj(child,fmtAttrFnameSet);
				objList.add(obj2);
			}
		}

		// Parent items take their operations from the relationship itself. Child items take them
		// from the first child repository the iterator returns, so lr must be non-null and, in
		// that case, must have at least one child repository.
		if (srcObj.getItemIsParent() == true) {
			if (lr.getBlinkOperations() != null)
			{
				newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
				for (BlinkOperation operator : lr.getBlinkOperations())
					if (operator.getOperationInd() != null && operator.getOperationInd() != 0) {

						LinkOperationDTO opDto = new LinkOperationDTO();
						opDto.setOperationName(operator.getOperationName());
						opDto.setOperationInd(operator.getOperationInd());
						opDto.setOperationDisplayName(operator.getOperationDisplayName());
						newObj.getLinkOperationList().add(opDto);
					}	
			}
		} else {
			Iterator<BlinkChildRepository> iter = lr.getBlinkChildRepositories().iterator();
			BlinkChildRepository linkChildRepository = iter.next();

			if (linkChildRepository.getBlinkOperations() != null)
			{
				newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
				for (BlinkOperation operator : linkChildRepository.getBlinkOperations())					
					if (operator.getOperationInd() != null && operator.getOperationInd() != 0) {
						LinkOperationDTO opDto = new LinkOperationDTO();
						opDto.setOperationName(operator.getOperationName());
						opDto.setOperationInd(operator.getOperationInd());
						opDto.setOperationDisplayName(operator.getOperationDisplayName());
						newObj.getLinkOperationList().add(opDto);
					}	
			}
		}

		return newObj;
	}


}
