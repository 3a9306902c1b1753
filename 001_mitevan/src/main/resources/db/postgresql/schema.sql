-- PostgreSQL schema of the server: the tables of the Hibernate mappings
-- (com/mitevan/epim/shared/model/mapping/postgresql), the tables that only native SQL uses, the
-- sequences, the epim_* procedures and functions the code calls, and the rows the server needs to
-- start. Load it into an empty database (scripts/db-create.sh does so).
-- Tables the code creates itself per repository (b_snapshot_*, epim_rep_v*, plt tables, ...) are
-- not here.


-- Tables of the mapped entities; each id column takes the next value of its own sequence.

create sequence b_agency_seq;
create sequence b_assoc_group_seq;
create sequence b_attr_group_seq;
create sequence b_attr_security_filter_mapping_seq;
create sequence b_attr_security_filter_seq;
create sequence b_attr_security_seq;
create sequence b_attr_seq;
create sequence b_attr_tab_seq;
create sequence b_batch_item_state_seq;
create sequence b_batch_state_seq;
create sequence b_bus_key_group_seq;
create sequence b_capability_seq;
create sequence b_cdc_transfer_history_seq;
create sequence b_cdc_transfer_seq;
create sequence b_code_set_auto_create_seq;
create sequence b_code_set_detail_history_seq;
create sequence b_code_set_detail_seq;
create sequence b_code_set_level_seq;
create sequence b_code_set_seq;
create sequence b_code_set_type_seq;
create sequence b_composite_index_attr_seq;
create sequence b_composite_index_seq;
create sequence b_condition_seq;
create sequence b_daam_sequence_seq;
create sequence b_design_element_seq;
create sequence b_dyn_assoc_attr_map_seq;
create sequence b_dyn_assoc_seq;
create sequence b_dyn_code_set_subset_seq;
create sequence b_enable_pub_group_seq;
create sequence b_enable_pub_item_seq_seq;
create sequence b_enable_pub_product_seq;
create sequence b_enable_pub_section_seq;
create sequence b_enable_pub_seq;
create sequence b_event_handler_filter_seq;
create sequence b_event_handler_seq;
create sequence b_file_definition_seq;
create sequence b_file_layout_mapping_seq;
create sequence b_format_attr_history_seq;
create sequence b_format_attr_industry_mapping_seq;
create sequence b_format_attr_industry_seq;
create sequence b_format_attr_seq;
create sequence b_format_attr_style_seq;
create sequence b_group_capability_seq;
create sequence b_group_language_seq;
create sequence b_group_seq;
create sequence b_group_user_seq;
create sequence b_hidden_object_seq;
create sequence b_home_config_seq;
create sequence b_home_widget_property_seq;
create sequence b_home_widget_seq;
create sequence b_import_config_column_seq;
create sequence b_import_config_detail_seq;
create sequence b_import_config_link_seq;
create sequence b_import_config_seq;
create sequence b_item_reject_seq;
create sequence b_item_sec_filter_attr_seq;
create sequence b_item_security_filter_seq;
create sequence b_item_security_seq;
create sequence b_job_abort_seq;
create sequence b_job_history_seq;
create sequence b_job_object_set_entry_seq;
create sequence b_job_object_set_seq;
create sequence b_job_seq;
create sequence b_language_seq;
create sequence b_link_child_repository_seq;
create sequence b_link_display_attr_seq;
create sequence b_link_join_condition_seq;
create sequence b_link_operation_seq;
create sequence b_link_relationship_seq;
create sequence b_master_repository_seq;
create sequence b_migration_obj_seq;
create sequence b_obj_history_seq;
create sequence b_obj_language_seq;
create sequence b_obj_security_seq;
create sequence b_pending_request_attr_seq;
create sequence b_pending_request_detail_seq;
create sequence b_pending_request_repo_seq;
create sequence b_pending_request_seq;
create sequence b_permission_seq;
create sequence b_plt_rmt_table_column_seq;
create sequence b_plt_rmt_table_seq;
create sequence b_profile_seq;
create sequence b_projection_source_seq;
create sequence b_property_seq;
create sequence b_property_template_seq;
create sequence b_property_value_seq;
create sequence b_pub_cm_rep_linkrel_seq;
create sequence b_pub_context_group_seq;
create sequence b_pub_context_map_rep_seq;
create sequence b_pub_context_mapping_seq;
create sequence b_pub_context_seq;
create sequence b_pub_mapping_detail_seq;
create sequence b_pub_script_seq;
create sequence b_pub_xml_attr_seq;
create sequence b_publication_detail_seq;
create sequence b_publication_seq;
create sequence b_repository_filter_seq;
create sequence b_repository_fmt_attr_mapping_seq;
create sequence b_repository_group_seq;
create sequence b_repository_link_seq;
create sequence b_rmt_dsn_seq;
create sequence b_role_group_seq;
create sequence b_role_permission_seq;
create sequence b_role_seq;
create sequence b_role_user_seq;
create sequence b_rule_mapping_seq;
create sequence b_rule_seq;
create sequence b_rule_template_mapping_seq;
create sequence b_saved_report_seq;
create sequence b_saved_set_item_seq;
create sequence b_saved_set_repo_seq;
create sequence b_saved_set_seq;
create sequence b_server_property_seq;
create sequence b_server_seq;
create sequence b_session_seq;
create sequence b_style_map_group_seq;
create sequence b_style_map_seq;
create sequence b_summary_attr_seq;
create sequence b_sync_error_seq;
create sequence b_sync_error_value_seq;
create sequence b_sync_option_attr_seq;
create sequence b_text_search_config_attr_seq;
create sequence b_text_search_config_seq;
create sequence b_trading_partner_seq;
create sequence b_transmission_option_seq;
create sequence b_tsc_level_seq;
create sequence b_user_impersonate_seq;
create sequence b_user_pref_display_attr_seq;
create sequence b_user_pref_level_seq;
create sequence b_user_pref_link_attr_group_seq;
create sequence b_user_pref_sort_attr_seq;
create sequence b_user_preference_seq;
create sequence b_user_seq;
create sequence b_validation_history_seq;
create sequence b_variants_child_attr_mapping_seq;
create sequence b_view_column_seq;
create sequence b_view_seq;
create sequence b_work_item_seq;
create sequence b_work_item_version_item_seq;
create sequence b_work_item_version_seq;

create table b_agency (agency_code_id int8 not null default nextval('b_agency_seq'), code text, description text, commonly_used_ind int8, primary key (agency_code_id));
create table b_assoc_group (assoc_group_id int8 not null default nextval('b_assoc_group_seq'), name text, description text, seeded_ind int8, primary key (assoc_group_id));
create table b_attr (attr_id int8 not null default nextval('b_attr_seq'), code_set_id int8, name text, description text, seeded_ind int8, data_type text, attribute_size int8, attribute_precision int8, attribute_scale int8, radix int8, primary key (attr_id));
create table b_attr_group (attr_group_id int8 not null default nextval('b_attr_group_seq'), attr_tab_id int8, name text, description text, sequence_num int8, group_type_code text, seeded_ind int8, collapsed_ind int8, profile_id int8, uuid text, all_languages text, primary key (attr_group_id));
create table b_attr_security (attr_security_id int8 not null default nextval('b_attr_security_seq'), master_repository_id int8, group_id int8, user_id int8, attr_security_filter_id int8, reclock int8, primary key (attr_security_id));
create table b_attr_security_filter (attr_security_filter_id int8 not null default nextval('b_attr_security_filter_seq'), name text, seeded_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, profile_id int8, primary key (attr_security_filter_id));
create table b_attr_security_filter_mapping (attr_security_filter_map_id int8 not null default nextval('b_attr_security_filter_mapping_seq'), attr_security_filter_id int8, format_attr_id int8, permission_bitmask int8, primary key (attr_security_filter_map_id));
create table b_attr_tab (attr_tab_id int8 not null default nextval('b_attr_tab_seq'), name text, description text, sequence_num int8, seeded_ind int8, tab_type_code text, profile_id int8, uuid text, all_languages text, primary key (attr_tab_id));
create table b_batch_item_state (batch_item_state_id int8 not null default nextval('b_batch_item_state_seq'), job_id int8, batch_id int8, item_id int8, status int8, primary key (batch_item_state_id));
create table b_batch_state (batch_state_id int8 not null default nextval('b_batch_state_seq'), job_id int8, batch_id int8, status int8, priority int8, primary key (batch_state_id));
create table b_bus_key_group (bus_key_group_id int8 not null default nextval('b_bus_key_group_seq'), name text, sequence_num int8, primary key (bus_key_group_id));
create table b_capability (capability_id int8 not null default nextval('b_capability_seq'), name text, type_ind int8, disabled_ind int8, uuid text, primary key (capability_id));
create table b_cdc_transfer (cdc_transfer_id int8 not null default nextval('b_cdc_transfer_seq'), last_begin_lsn timestamp, lsn_range_seconds int8, primary key (cdc_transfer_id));
create table b_cdc_transfer_history (cdc_transfer_history_id int8 not null default nextval('b_cdc_transfer_history_seq'), begin_lsn timestamp, lsn_range_seconds int8, item_count int8, transfer_begin timestamp, transfer_end timestamp, user_id int8, primary key (cdc_transfer_history_id));
create table b_code_set (code_set_id int8 not null default nextval('b_code_set_seq'), code_set_type_id int8, name text, description text, standard text, seeded_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, parent_code_set_id int8, cached_ind int8, delimiter text, path_code int8, num_levels int8, uuid text, owner_use_ind int8, multi_lang_support_ind int8, cs_metadata_repo_id int8, all_languages text, primary key (code_set_id));
create table b_code_set_auto_create (code_set_auto_create_id int8 not null default nextval('b_code_set_auto_create_seq'), saved_set_id int8, master_repository_id int8, code_set_id int8, type_ind int8, primary key (code_set_auto_create_id));
create table b_code_set_detail (code_set_detail_id int8 not null default nextval('b_code_set_detail_seq'), code_set_id int8, code text, description text, sequence_num int8, parent_code text, owner text, reclock int8, navigation_element_ind int8, uuid text, user_group_ind int8, last_update_by int8, last_update_datetime timestamp, is_active_ind int8, description_languages text, all_languages text, primary key (code_set_detail_id));
create table b_code_set_detail_history (code_set_detail_history_id int8 not null default nextval('b_code_set_detail_history_seq'), code_set_id int8, old_code_set_code text, new_code_set_code text, description text, modify_action text, modification_datetime timestamp, modified_by int8, prop_data text, code_set_detail_id int8, code_set_detail_uuid text, primary key (code_set_detail_history_id));
create table b_code_set_level (code_set_level_id int8 not null default nextval('b_code_set_level_seq'), code_set_id int8, format_attr_id int8, char_per_level int8, filler_value text, level_num int8, level_name text, primary key (code_set_level_id));
create table b_code_set_type (code_set_type_id int8 not null default nextval('b_code_set_type_seq'), name text, description text, hierarchy_ind int8, sequence_num int8, uuid text, all_languages text, primary key (code_set_type_id));
create table b_composite_index (composite_index_id int8 not null default nextval('b_composite_index_seq'), master_repository_id int8, name text, primary key (composite_index_id));
create table b_composite_index_attr (composite_index_attr_id int8 not null default nextval('b_composite_index_attr_seq'), composite_index_id int8, format_attr_id int8, sequence_num int8, primary key (composite_index_attr_id));
create table b_condition (condition_id int8 not null default nextval('b_condition_seq'), rule_id int8, object_type text, operator text, object_id int8, value1 text, value2 text, value1_object_type text, valid_ind int8, value1_object_id int8, value2_object_type text, value2_object_id int8, primary key (condition_id));
create table b_daam_sequence (daam_sequence_id int8 not null default nextval('b_daam_sequence_seq'), dyn_assoc_attr_map_id int8, seq_num int8, code_set_detail_code text, primary key (daam_sequence_id));
create table b_design_element (design_element_id int8 not null default nextval('b_design_element_seq'), style_map_id int8, element_type text, element_name text, element_description text, element_seq_num int8, max_repeat_count int8, max_icon_count int8, remove_from_output_ind int8, primary key (design_element_id));
create table b_dyn_assoc (dyn_assoc_id int8 not null default nextval('b_dyn_assoc_seq'), code_set_id int8, profile_id int8, name text, description text, inherit_ind int8, dyn_assoc_id_sync_from int8, primary key (dyn_assoc_id));
create table b_dyn_assoc_attr_map (dyn_assoc_attr_map_id int8 not null default nextval('b_dyn_assoc_attr_map_seq'), dyn_assoc_id int8, format_attr_id int8, attr_id int8, code_set_detail_code text, primary key (dyn_assoc_attr_map_id));
create table b_dyn_code_set_subset (dyn_code_set_subset_id int8 not null default nextval('b_dyn_code_set_subset_seq'), dyn_assoc_attr_map_id int8, code_set_detail_code text, primary key (dyn_code_set_subset_id));
create table b_enable_pub (id int8 not null default nextval('b_enable_pub_seq'), name text, description text, sequenceno int8, pubgroupid int8, exporttemplateid int8, extensiondata text, publicationasondate timestamp, rootrepositoryid int8, istaxonomyselect int8, taxonomyid int8, isgenerateimagepackage int8, primary key (id));
create table b_enable_pub_group (id int8 not null default nextval('b_enable_pub_group_seq'), name text, description text, sequenceno int8, primary key (id));
create table b_enable_pub_item_seq (id int8 not null default nextval('b_enable_pub_item_seq_seq'), publicationid int8, productid int8, itemid int8, sequenceno int8, primary key (id));
create table b_enable_pub_product (id int8 not null default nextval('b_enable_pub_product_seq'), publicationid int8, sectionid int8, sequenceno int8, pk1 text, pk2 text, pk3 text, pk4 text, pk5 text, primary key (id));
create table b_enable_pub_section (id int8 not null default nextval('b_enable_pub_section_seq'), publicationid int8, parentid int8, name text, sequenceno int8, primary key (id));
create table b_event_handler (event_handler_id int8 not null default nextval('b_event_handler_seq'), event_type text, name text, description text, enabled_ind int8, valid_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, primary key (event_handler_id));
create table b_event_handler_filter (event_handler_filter_id int8 not null default nextval('b_event_handler_filter_seq'), event_handler_id int8, object_id int8, primary key (event_handler_filter_id));
create table b_file_definition (file_definition_id int8 not null default nextval('b_file_definition_seq'), name text, format_type_code text, field_delimiter text, record_delimiter text, text_qualifier text, begin_row_marker text, start_row int8, stop_row int8, end_row_marker text, reclock int8, ignore_white_space_ind int8, seeded_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, first_row_header_ind int8, delete_after_sync_ind int8, uuid text, all_languages text, primary key (file_definition_id));
create table b_file_layout_mapping (file_layout_mapping_id int8 not null default nextval('b_file_layout_mapping_seq'), file_definition_id int8, attr_id int8, column_position int8, default_value text, name text, start_column int8, stop_column int8, source_column_name text, primary key (file_layout_mapping_id));
create table b_format_attr (format_attr_id int8 not null default nextval('b_format_attr_seq'), assoc_group_id int8, code_set_id int8, attr_group_id int8, dyn_assoc_id int8, bus_key_group_id int8, attr_id int8, profile_id int8, name text, description text, data_type text, attribute_size int8, sequence_num int8, master_core_ind int8, pkey_seq_num int8, column_default text, reclock int8, attribute_precision int8, repeatable_ind int8, attribute_scale int8, repeat_separator text, hierarchy_ind int8, decimal_padding_ind int8, radix int8, null_ind int8, indexed_ind int8, xpath_attr text, static_ind int8, special_function_ind int8, uuid text, bus_key_seq_num int8, bus_key_dups_ind int8, seq_gen_ind int8, restricted_name text, validation_level_ind int8, multi_lang_support_ind int8, custom_widget_ind int8, custom_widget_details text, all_languages text, attr_security_owner_ind int8, dyn_attr_ind int8, primary key (format_attr_id));
create table b_format_attr_history (format_attr_history_id int8 not null default nextval('b_format_attr_history_seq'), profile text, tab text, attr_group text, name text, description text, data_type text, data_size int8, scale int8, precision int8, default_value text, code_set text, association_group text, dynamic_association text, is_primary_key int8, is_required int8, is_repeatable int8, repeat_separator text, is_static int8, attribute_sequence int8, group_sequence int8, tab_sequence int8, common_attribute text, radix int8, decimal_padding_ind int8, special_function_ind int8, restricted_name text, bus_key_seq_num int8, bus_key_dups_ind int8, validation_level_ind int8, multi_lang_support_ind int8, custom_widget_ind int8, custom_widget_details text, all_languages text, attr_security_owner_ind int8, format_attr_id int8, format_attr_uuid text, modify_action text, modification_datetime timestamp, modified_by int8, seq_gen_ind int8, dyn_attr_ind int8, primary key (format_attr_history_id));
create table b_format_attr_industry (format_attr_industry_id int8 not null default nextval('b_format_attr_industry_seq'), name text, description text, seeded_ind int8, primary key (format_attr_industry_id));
create table b_format_attr_industry_mapping (format_attr_industry_map_id int8 not null default nextval('b_format_attr_industry_mapping_seq'), format_attr_id int8, format_attr_industry_id int8, primary key (format_attr_industry_map_id));
create table b_format_attr_style (format_attr_style_id int8 not null default nextval('b_format_attr_style_seq'), format_attr_id int8, xsd text, xslt text, xsd_str text, xslt_str text, primary key (format_attr_style_id));
create table b_group (group_id int8 not null default nextval('b_group_seq'), name text, description text, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, reclock int8, uuid text, default_epx_role text, override_user_sec_ctx_ind int8, all_languages text, primary key (group_id));
create table b_group_capability (group_capability_id int8 not null default nextval('b_group_capability_seq'), group_id int8, capability_id int8, primary key (group_capability_id));
create table b_group_language (group_language_id int8 not null default nextval('b_group_language_seq'), language_id int8, group_id int8, primary key (group_language_id));
create table b_group_user (group_user_id int8 not null default nextval('b_group_user_seq'), group_id int8, user_id int8, sequence_num int8, primary key (group_user_id));
create table b_hidden_object (hidden_object_id int8 not null default nextval('b_hidden_object_seq'), group_id int8, obj_name text, obj_id int8, primary key (hidden_object_id));
create table b_home_config (home_config_id int8 not null default nextval('b_home_config_seq'), group_id int8, user_id int8, width int8, param1 text, ui_version text, primary key (home_config_id));
create table b_home_widget (home_widget_id int8 not null default nextval('b_home_widget_seq'), home_config_id int8, name text, title text, color text, sequence_num int8, col_pos int8, url_str text, width text, height text, top_position int8, left_position int8, type text, all_languages text, primary key (home_widget_id));
create table b_home_widget_property (home_widget_property_id int8 not null default nextval('b_home_widget_property_seq'), home_widget_id int8, prop_key text, prop_value text, type text, primary key (home_widget_property_id));
create table b_import_config (import_config_id int8 not null default nextval('b_import_config_seq'), file_definition_id int8, plt_rmt_table_id int8, rmt_dsn_id int8, name text, description text, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, import_validation_ind int8, custom_validation_classpath text, repository_replacement_ind int8, alias_format_ind int8, type_code int8, import_callout_classpath text, uuid text, all_languages text, primary key (import_config_id));
create table b_import_config_column (import_config_column_id int8 not null default nextval('b_import_config_column_seq'), import_config_detail_id int8, format_attr_id int8, source_column_name text, default_value text, item_state_column_id int8, alternate_pkey_ind int8, override_option_ind int8, column_alias text, column_position int8, language_ext text, primary key (import_config_column_id));
create table b_import_config_detail (import_config_detail_id int8 not null default nextval('b_import_config_detail_seq'), master_repository_id int8, format_attr_id int8, import_config_id int8, start_repository_ind int8, import_order_num int8, extended_import_type_code text, extended_attr_start_col_name text, extended_attr_end_col_name text, old_contents_view_name text, new_contents_view_name text, change_notify_value text, inactive_status_value text, short_name text, clone_behavior_ind int8, all_dynamic_attrs_ind int8, uuid text, prev_uuid text, clone_callout_classpath text, primary key (import_config_detail_id));
create table b_import_config_link (import_config_link_id int8 not null default nextval('b_import_config_link_seq'), import_config_detail_id int8, link_relationship_id int8, short_name text, parent_icd_id int8, primary key (import_config_link_id));
create table b_item_reject (item_reject_id int8 not null default nextval('b_item_reject_seq'), master_repository_id int8, code_set_detail_id int8, item_id int8, reason_text text, primary key (item_reject_id));
create table b_item_sec_filter_attr (item_sec_filter_attr_id int8 not null default nextval('b_item_sec_filter_attr_seq'), item_security_filter_id int8, format_attr_id int8, search_type_code int8, synonym_ind int8, value text, value2 text, item_state_column int8, dynamic_ind int8, sequence_num int8, link_relationship_id int8, primary key (item_sec_filter_attr_id));
create table b_item_security (item_security_id int8 not null default nextval('b_item_security_seq'), master_repository_id int8, group_id int8, item_security_filter_id int8, user_id int8, reclock int8, primary key (item_security_id));
create table b_item_security_filter (item_security_filter_id int8 not null default nextval('b_item_security_filter_seq'), profile_id int8, name text, description text, and_or_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, read_edit_ind int8, repository_id int8, primary key (item_security_filter_id));
create table b_job (job_id int8 not null default nextval('b_job_seq'), master_repository_id int8, view_id int8, job_abort_id int8, auto_interval int8, auto_seed_time timestamp, job_type_code text, reclock int8, next_execution_time timestamp, status int8, auto_execute_ind int8, transmit_file_ind int8, cust_repository_list text, error_retry_counter int8, user_id int8, additional_xml_data text, start_time timestamp, appserver_jndi text, batch_ind int8, priority int8, dependent_jobs text, primary key (job_id));
create table b_job_abort (job_abort_id int8 not null default nextval('b_job_abort_seq'), abort_ind int8, primary key (job_abort_id));
create table b_job_history (job_history_id int8 not null default nextval('b_job_history_seq'), master_repository_id int8, code_set_id int8, job_id int8, job_type_code text, message_id text, total_transactions_required int8, description text, extra_data text, total_transactions_generated int8, reclock int8, status int8, selection_code text, user_id int8, job_date timestamp, filename text, logfile text, user_login text, num_errors int8, processing_count int8, total_items int8, appserver_jndi text, num_item_errors int8, num_attr_errors int8, num_inserts int8, num_item_updates int8, num_attr_updates int8, num_updates int8, num_non_updates int8, num_deletes int8, primary key (job_history_id));
create table b_job_object_set (job_object_set_id int8 not null default nextval('b_job_object_set_seq'), job_id int8, object_name text, temporary_ind int8, primary key (job_object_set_id));
create table b_job_object_set_entry (job_object_set_entry_id int8 not null default nextval('b_job_object_set_entry_seq'), job_object_set_id int8, object_id int8, primary key (job_object_set_entry_id));
create table b_language (language_id int8 not null default nextval('b_language_seq'), name text, description text, extension text, default_ind int8, active_ind int8, type_ind int8, sequence_num int8, uuid text, all_languages text, primary key (language_id));
create table b_link_child_repository (link_child_repository_id int8 not null default nextval('b_link_child_repository_seq'), sort_format_attr_id int8, taxonomy_fmt_attr_id int8, child_repository_id int8, code_set_id int8, attr_group_id int8, link_relationship_id int8, rows_per_page int8, window_display_height int8, user_preference_id int8, json_properties text, primary key (link_child_repository_id));
create table b_link_display_attr (link_display_attr_id int8 not null default nextval('b_link_display_attr_seq'), nested_parent_link_rel_id int8, link_child_repository_id int8, nested_child_link_rel_id int8, format_attr_id int8, property_id int8, link_relationship_id int8, seq_num int8, display_width int8, item_state_column int8, access_bitmask int8, primary key (link_display_attr_id));
create table b_link_join_condition (link_join_condition_id int8 not null default nextval('b_link_join_condition_seq'), child_format_attr_id int8, parent_format_attr_id int8, link_relationship_id int8, join_value text, primary key (link_join_condition_id));
create table b_link_operation (link_operation_id int8 not null default nextval('b_link_operation_seq'), link_child_repository_id int8, link_relationship_id int8, operation_name text, operation_ind int8, operation_display_name text, operation_display_icon text, primary key (link_operation_id));
create table b_link_relationship (link_relationship_id int8 not null default nextval('b_link_relationship_seq'), format_attr_id int8, parent_repository_id int8, code_set_id int8, attr_group_id int8, name text, description text, link_type_code text, sub_type_code text default '0', editor_display_parent_ind int8, editor_display_child_ind int8, uuid text, final_link_rel_id int8, user_preference_id int8, general_display_ind int8, rows_per_page int8, window_display_height int8, max_link_count int8, sort_asc_desc_code text, json_properties text, primary key (link_relationship_id));
create table b_master_repository (master_repository_id int8 not null default nextval('b_master_repository_seq'), transmission_option_id int8, repository_group_id int8, target_trading_partner_id int8, format_attr_id int8, owner_trading_partner_id int8, profile_id int8, description text, default_view_id int8, name text, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, valid_ind int8, catalog_src_type int8, reclock int8, publication_user text, track_item_history_ind int8, certification_service_ind int8, auto_sync_ind int8, auto_publish_ind int8, auto_sync_interval int8, auto_publish_interval int8, auto_sync_seed_time timestamp, auto_publish_seed_time timestamp, system_view_name text, validation_status int8, auto_gtin_ind int8, derive_indicator_digit_ind int8, repository_type int8, auto_withdraw_ind int8, auto_withdraw_interval int8, auto_withdraw_seed_time timestamp, dam_use_ind int8, uuid text, tab_name text, staging_production_ind int8, staging_prod_partner_repo_id int8, include_in_datamart int8, validate_after_multi_edit_ind int8, sequence_num int8, dam_link_trigger_ind int8, dam_hierarchy_node_value text, dam_link_include_children_ind int8, dam_link_custom_class text, security_context_ind int8, include_snapshot_kv_ind int8, clone_action_ind int8, cascade_delete_action_ind int8, num_validation_levels int8, variants_enabled_ind int8, variants_link_relationship_id int8, snapshot_lang_ind int8, validation_level_interaction int8, validation_level_post_action int8, validation_level_labels text, all_languages text, workflow_settings text, json_properties text, primary key (master_repository_id));
create table b_migration_obj (migration_obj_id int8 not null default nextval('b_migration_obj_seq'), job_id int8, parent_obj_name text, object_name text, object_type text, object_id int8, disabled_flag int8, include_flag int8, conflict_res_flag int8, include_type int8, primary key (migration_obj_id));
create table b_obj_history (obj_history_id int8 not null default nextval('b_obj_history_seq'), obj_id int8, obj_name text, field text, old_value text, new_value text, modified_by int8, modified_datetime timestamp, lookup_obj_name text, user_login text, primary key (obj_history_id));
create table b_obj_language (obj_language_id int8 not null default nextval('b_obj_language_seq'), language_id int8, obj_name text, obj_id int8, attr_name text, translated_value text, primary key (obj_language_id));
create table b_obj_security (obj_security_id int8 not null default nextval('b_obj_security_seq'), group_id int8, user_id int8, obj_name text, obj_id int8, permission_bitmask int8, obj_display_name text, reclock int8, primary key (obj_security_id));
create table b_pending_request (pending_request_id int8 not null default nextval('b_pending_request_seq'), repository_id int8, name text, description text, effective_date timestamp, expiration_date timestamp, request_type int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, approval_required_ind int8, external_session_info text, request_status int8, current_job_id int8, primary key (pending_request_id));
create table b_pending_request_attr (pending_request_attr_id int8 not null default nextval('b_pending_request_attr_seq'), pending_request_detail_id int8, format_attr_id int8, revert_value text, pending_value text, calculaton text, type_code int8, pending_value_all_languages text, revert_value_all_languages text, primary key (pending_request_attr_id));
create table b_pending_request_detail (pending_request_detail_id int8 not null default nextval('b_pending_request_detail_seq'), pending_request_id int8, item_id int8, approval_ind int8, applied_status_code int8, has_error_ind int8, primary key (pending_request_detail_id));
create table b_pending_request_repo (pending_request_repo_id int8 not null default nextval('b_pending_request_repo_seq'), pending_request_id int8, master_repository_id int8, primary key (pending_request_repo_id));
create table b_permission (permission_id int8 not null default nextval('b_permission_seq'), name text, description text, value text, reclock int8, primary key (permission_id));
create table b_plt_rmt_table (plt_rmt_table_id int8 not null default nextval('b_plt_rmt_table_seq'), rmt_dsn_id int8, fqname text, name text, quoted_fqname text, creation_datetime timestamp, description text, created_by int8, valid_ind int8, last_update_datetime timestamp, last_update_by int8, reclock int8, physical_name text, msaccess_prefix text, primary key (plt_rmt_table_id));
create table b_plt_rmt_table_column (plt_rmt_table_column_id int8 not null default nextval('b_plt_rmt_table_column_seq'), plt_rmt_table_id int8, fqname text, name text, quoted_fqname text, description text, rmt_data_type text, data_type text, jdbc_type text, col_precision int8, col_length int8, col_scale int8, col_radix int8, sequence_num int8, null_ind int8, pk_seq int8, col_default text, valid_ind int8, identity_column_ind int8, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, physical_name text, primary key (plt_rmt_table_column_id));
create table b_profile (profile_id int8 not null default nextval('b_profile_seq'), code_set_id int8, name text, description text, currency_format text, reclock int8, creation_datetime timestamp, last_update_datetime timestamp, created_by int8, format_type_code text, last_update_by int8, completed_ind int8, taxonomy_id_list text, repository_taxonomy_id_list text, uuid text, all_languages text, changes_committed_ind int8, primary key (profile_id));
create table b_projection_source (projection_source_id int8 not null default nextval('b_projection_source_seq'), source_table_id int8, view_id int8, reclock int8, version_num int8, primary key (projection_source_id));
create table b_property (property_id int8 not null default nextval('b_property_seq'), code_set_id int8, property_name text, object_type text, object_id int8, data_type text, property_size int8, property_precision int8, property_scale int8, default_value text, sequence_num int8, primary key (property_id));
create table b_property_template (property_template_id int8 not null default nextval('b_property_template_seq'), code_set_id int8, property_name text, data_type text, description text, property_size int8, property_precision int8, property_scale int8, default_value text, primary key (property_template_id));
create table b_property_value (property_value_id int8 not null default nextval('b_property_value_seq'), property_id int8, object_type text, object_id int8, property_value text, primary key (property_value_id));
create table b_pub_cm_rep_linkrel (pub_cm_rep_linkrel_id int8 not null default nextval('b_pub_cm_rep_linkrel_seq'), format_attr_id int8, pub_context_map_rep_id int8, link_relationship_id int8, type_code text, short_name text, image_max_count int8, split_file_ind int8, dyn_assoc_id int8, uuid text, prev_uuid text, dyn_control_attr_list text, dyn_attr_cnt int8, dyn_attr_cs_desc_ind int8, primary key (pub_cm_rep_linkrel_id));
create table b_pub_context (pub_context_id int8 not null default nextval('b_pub_context_seq'), format_attr_id int8, master_repository_id int8, taxonomy_code_set_id int8, extended_code_set_id int8, pub_context_group_id int8, style_map_id int8, name text, description text, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, taxonomy_location_ind int8, custom_callout_class text, type_code int8, alias_format_ind int8, validation_level_ind int8, uuid text, all_languages text, delimiter text, qualifier text, custom_callout_config_json_str text, channel_use_json_str text, primary key (pub_context_id));
create table b_pub_context_group (pub_context_group_id int8 not null default nextval('b_pub_context_group_seq'), name text, description text, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, group_type int8, sequence_num int8, uuid text, all_languages text, primary key (pub_context_group_id));
create table b_pub_context_map_rep (pub_context_map_rep_id int8 not null default nextval('b_pub_context_map_rep_seq'), master_repository_id int8, format_attr_id int8, pub_context_id int8, link_relationship_id int8, image_max_count int8, short_name text, dyn_assoc_id int8, split_file_ind int8, uuid text, dyn_control_attr_list text, dyn_attr_cnt int8, dyn_attr_cs_desc_ind int8, primary key (pub_context_map_rep_id));
create table b_pub_context_mapping (pub_context_mapping_id int8 not null default nextval('b_pub_context_mapping_seq'), style_map_id int8, pub_context_id int8, code_set_node_value text, default_root_ind int8, extended_node_value text, primary key (pub_context_mapping_id));
create table b_pub_mapping_detail (pub_mapping_detail_id int8 not null default nextval('b_pub_mapping_detail_seq'), design_element_id int8, pub_context_mapping_id int8, element_display_name text, element_formula text, icon_priority_list text, sql_formula text, formula_ind int8, data_required_ind int8, seq_num int8, primary key (pub_mapping_detail_id));
create table b_pub_script (pub_script_id int8 not null default nextval('b_pub_script_seq'), pub_context_id int8, filename text, default_ind int8, primary key (pub_script_id));
create table b_pub_xml_attr (pub_xml_attr_id int8 not null default nextval('b_pub_xml_attr_seq'), pub_cm_rep_linkrel_id int8, format_attr_id int8, pub_context_map_rep_id int8, column_position int8, column_type int8, column_alias text, image_context_name text, image_context_priority int8, image_type_name text, attr_type_ind int8, data_required_ind int8, data_group_ind int8, item_state_column int8, primary key (pub_xml_attr_id));
create table b_publication (publication_id int8 not null default nextval('b_publication_seq'), name text, type int8, hierarchy_id int8, layout_name text, file_path text, job_id int8, created_by_login text, creation_date timestamp, primary key (publication_id));
create table b_publication_detail (publication_detail_id int8 not null default nextval('b_publication_detail_seq'), publication_id int8, repository_id int8, repository_name text, item_id int8, pk1 text, pk2 text, pk3 text, pk4 text, pk5 text, node_id int8, node_value text, primary key (publication_detail_id));
create table b_repository_filter (repository_filter_id int8 not null default nextval('b_repository_filter_seq'), user_preference_id int8, name text, where_clause text, reclock int8, preferred_filter_ind int8, valid_ind int8, primary key (repository_filter_id));
create table b_repository_fmt_attr_mapping (repository_fmt_attr_mapping int8 not null default nextval('b_repository_fmt_attr_mapping_seq'), master_repository_id int8, format_attr_id int8, searchable_ind int8, attr_default text, calculation_ind int8, calculation_jsp text, summary_info_ind int8, create_index_ind int8, drill_down_ind int8, default_override_ind int8, calculation_button_label text, primary key (repository_fmt_attr_mapping));
create table b_repository_group (repository_group_id int8 not null default nextval('b_repository_group_seq'), name text, description text, seeded_ind int8, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, sequence_num int8, uuid text, all_languages text, primary key (repository_group_id));
create table b_repository_link (repository_link_id int8 not null default nextval('b_repository_link_seq'), child_repository_id int8, link_relationship_id int8, parent_item_id int8, child_item_id int8, parent_sequence_num int8, link_type_code text, child_sequence_num int8, code_set_detail_code text, primary key (repository_link_id));
create table b_rmt_dsn (rmt_dsn_id int8 not null default nextval('b_rmt_dsn_seq'), master_repository_id int8, file_definition_id int8, description text, name text, dsn_type_code text, rmt_user text, rmt_password text, valid_ind int8, file_name text, relative_file_ind int8, jdbc_driver text, connection_url text, auth_required_ind int8, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, reclock int8, number_formatting text, server_file_ind int8, delete_after_sync_ind int8, uuid text, all_languages text, primary key (rmt_dsn_id));
create table b_role (role_id int8 not null default nextval('b_role_seq'), name text, description text, reclock int8, primary key (role_id));
create table b_role_group (role_group_id int8 not null default nextval('b_role_group_seq'), role_id int8, group_id int8, primary key (role_group_id));
create table b_role_permission (role_permission_id int8 not null default nextval('b_role_permission_seq'), role_id int8, permission_id int8, primary key (role_permission_id));
create table b_role_user (role_user_id int8 not null default nextval('b_role_user_seq'), role_id int8, user_id int8, primary key (role_user_id));
create table b_rule (rule_id int8 not null default nextval('b_rule_seq'), name text, operator text, value1 text, value2 text, rule_type_code text, and_or_ind int8, valid_ind int8, update_value text, apply_once_ind int8, value1_object_type text, severity_ind int8, value1_object_id int8, value2_object_type text, value2_object_id int8, mapping_type text, bulk_rule_text text, bulk_rule_msg text, validation_level_ind int8, operation_bitmask int8, primary key (rule_id));
create table b_rule_mapping (rule_mapping_id int8 not null default nextval('b_rule_mapping_seq'), rule_id int8, object_type text, object_id int8, sequence_num int8, applied_ind int8, primary key (rule_mapping_id));
create table b_rule_template_mapping (rule_template_mapping_id int8 not null default nextval('b_rule_template_mapping_seq'), property_template_id int8, rule_id int8, primary key (rule_template_mapping_id));
create table b_saved_report (saved_report_id int8 not null default nextval('b_saved_report_seq'), type_ind int8, master_repository_id int8, text_search_config_id int8, saved_set_id int8, interval_ind int8, report_fmt_attr_id int8, count_fmt_attr_id int8, start_num int8, end_num int8, link_relationship_id int8, max_count int8, user_id int8, image_context text, preferred_ind int8, primary key (saved_report_id));
create table b_saved_set (saved_set_id int8 not null default nextval('b_saved_set_seq'), master_repository_id int8, user_id int8, name text, description text, shared_ind int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, temporary_ind int8, primary key (saved_set_id));
create table b_saved_set_item (saved_set_item_id int8 not null default nextval('b_saved_set_item_seq'), saved_set_id int8, item_id int8, primary key (saved_set_item_id));
create table b_saved_set_repo (saved_set_repo_id int8 not null default nextval('b_saved_set_repo_seq'), saved_set_id int8, master_repository_id int8, primary key (saved_set_repo_id));
create table b_server (server_id int8 not null default nextval('b_server_seq'), license_key bytea, last_update_datetime timestamp, primary key (server_id));
create table b_server_property (server_property_id int8 not null default nextval('b_server_property_seq'), property_key text, property_value text, property_type text, description text, primary key (server_property_id));
create table b_session (session_id int8 not null default nextval('b_session_seq'), user_id int8, login_datetime timestamp, logout_datetime timestamp, remote_host text, disable_expiration_ind int8, reclock int8, language text, encoding text, external_session_info text, primary_user_id int8, epx_session_id text, security_context_value int8, primary key (session_id));
create table b_style_map (style_map_id int8 not null default nextval('b_style_map_seq'), style_map_group_id int8, name text, description text, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, primary key (style_map_id));
create table b_style_map_group (style_map_group_id int8 not null default nextval('b_style_map_group_seq'), name text, description text, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, group_type int8, sequence_num int8, primary key (style_map_group_id));
create table b_summary_attr (summary_attr_id int8 not null default nextval('b_summary_attr_seq'), master_repository_id int8, format_attr_id int8, link_relationship_id int8, seq_num int8, primary key (summary_attr_id));
create table b_sync_error (sync_error_id int8 not null default nextval('b_sync_error_seq'), job_id int8, repository_id int8, pk_col1_value text, plt_item_id int8, pk_col2_value text, pk_col3_value text, pk_col4_value text, pk_col5_value text, primary key (sync_error_id));
create table b_sync_error_value (sync_error_value_id int8 not null default nextval('b_sync_error_value_seq'), sync_error_id int8, format_attr_id int8, error_value text, primary key (sync_error_value_id));
create table b_sync_option_attr (sync_option_attr_id int8 not null default nextval('b_sync_option_attr_seq'), format_attr_id int8, view_id int8, override_option_ind int8, primary key (sync_option_attr_id));
create table b_text_search_config (text_search_config_id int8 not null default nextval('b_text_search_config_seq'), master_repository_id int8, user_id int8, profile_id int8, name text, description text, and_or_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, reclock int8, max_rows_to_search int8, advanced_sql text, advanced_ind int8, temporary_ind int8, shared_ind int8, predefined_ind int8, usage_flag int4, primary key (text_search_config_id));
create table b_text_search_config_attr (text_search_config_attr_id int8 not null default nextval('b_text_search_config_attr_seq'), language_id int8, tsc_level_id int8, format_attr_id int8, link_relationship_id int8, text_search_config_id int8, search_type_code int8, synonym_ind int8, default_value text, item_state_column int8, default_value2 text, value_object_id int8, search_value_type text, case_insensitive_ind boolean, primary key (text_search_config_attr_id));
create table b_trading_partner (trading_partner_id int8 not null default nextval('b_trading_partner_seq'), name text, identification text, gtin_prefix text, starting_seq_num int8, address1 text, address2 text, city text, state text, postal_code text, country text, customer_poc text, email text, work_phone text, cell_phone text, fax text, created_by int8, created_by_login text, creation_datetime timestamp, last_update_by int8, last_update_by_login text, last_update_datetime timestamp, agency_code_id int8, primary key (trading_partner_id));
create table b_transmission_option (transmission_option_id int8 not null default nextval('b_transmission_option_seq'), trans_type_code text, name text, ftp_server_name text, ftp_port text, ftp_username text, ftp_password text, ftp_directory text, ftp_mode text, ftp_passive_ind int8, reclock int8, local_directory text, esm_ind int8, created_by int8, creation_datetime timestamp, last_update_by int8, last_update_datetime timestamp, prop_data text, primary key (transmission_option_id));
create table b_tsc_level (tsc_level_id int8 not null default nextval('b_tsc_level_seq'), link_relationship_id int8, text_search_config_id int8, prev_tsc_level_id int8, primary key (tsc_level_id));
create table b_user (user_id int8 not null default nextval('b_user_seq'), login text, pswd text, first_name text, middle_name text, last_name text, email text, company_name text, description text, business_title text, department text, work_phone text, home_phone text, cell_phone text, fax text, ldap_ind int8, impersonate_ind int8, logged_in_ind int8, security_context_value int8, security_context_user_ind int8, security_context_manager_ind int8, created_by int8, created_by_login text, creation_datetime timestamp, last_update_by int8, last_update_by_login text, last_update_datetime timestamp, uuid text, primary key (user_id));
create table b_user_impersonate (user_impersonate_id int8 not null default nextval('b_user_impersonate_seq'), user_id int8, impersonate_user_id int8, primary key (user_impersonate_id));
create table b_user_pref_display_attr (user_pref_display_attr_id int8 not null default nextval('b_user_pref_display_attr_seq'), language_id int8, user_pref_level_id int8, user_preference_id int8, link_relationship_id int8, seq_num int8, display_width int8, alignment_ind int8, format_attr_id int8, item_state_column int8, attr_type_ind int8, primary key (user_pref_display_attr_id));
create table b_user_pref_level (user_pref_level_id int8 not null default nextval('b_user_pref_level_seq'), token text, user_preference_id int8, link_relationship_id int8, prev_user_pref_level_id int8, text_search_config_id int8, saved_set_id_list text, dyn_control_attr_list text, saved_set_id_list2 text, linked_repo_id int8, text_search_config_id_list text, primary key (user_pref_level_id));
create table b_user_pref_link_attr_group (user_pref_link_attr_group_id int8 not null default nextval('b_user_pref_link_attr_group_seq'), user_preference_id int8, attr_group_id int8, primary key (user_pref_link_attr_group_id));
create table b_user_pref_sort_attr (user_pref_sort_attr_id int8 not null default nextval('b_user_pref_sort_attr_seq'), language_id int8, user_preference_id int8, format_attr_id int8, link_relationship_id int8, asc_desc_code text, seq_num int8, item_state_column int8, primary key (user_pref_sort_attr_id));
create table b_user_preference (user_preference_id int8 not null default nextval('b_user_preference_seq'), master_repository_id int8, user_id int8, name text, favorite_preference_ind int8, rows_per_page int8, valid_ind int8, reclock int8, global_ind int8, favorite_detailed_editor_ind int8, pager_rows_per_page text, display_image_ind int8, image_size int8, word_wrap_ind int8, grid_view_type int8, description text, type_code int8, image_variant text, display_link_rel_id int8, uuid text, all_languages text, add_category_attributes_ind int8, linked_attr_display_ind int8, codeset_description_ind int8, usage_ind int4, primary key (user_preference_id));
create table b_validation_history (validation_history_id int8 not null default nextval('b_validation_history_seq'), master_repository_id int8, rule_id int8, format_attr_id int8, item_id int8, last_execution_date timestamp, result int8, primary key (validation_history_id));
create table b_variants_child_attr_mapping (variants_child_attr_mapping_id int8 not null default nextval('b_variants_child_attr_mapping_seq'), master_repository_id int8, format_attr_id int8, mapping_formula text, primary key (variants_child_attr_mapping_id));
create table b_view (view_id int8 not null default nextval('b_view_seq'), master_repository_id int8, fqname text, name text, description text, sql_string text, view_type_code text, primary_view_ind int8, creation_datetime timestamp, created_by int8, last_update_datetime timestamp, last_update_by int8, valid_ind int8, all_rows_ind int8, where_clause text, order_by_clause text, reclock int8, where_comment text, add_items_ind int8, delete_items_ind int8, update_items_ind int8, item_sync_required_ind int8, delete_after_sync_ind int8, primary key (view_id));
create table b_view_column (view_column_id int8 not null default nextval('b_view_column_seq'), format_attr_id int8, view_id int8, fqname text, name text, expression_string text, default_value text, alternate_pkey_ind int8, primary key (view_column_id));
create table b_work_item (work_item_id int8 not null default nextval('b_work_item_seq'), process_id int8, process_name text, repository_id int8, saved_set_id int8, status int4, primary key (work_item_id));
create table b_work_item_version (work_item_version_id int8 not null default nextval('b_work_item_version_seq'), work_item_id int8, status int4, process_id int8, activity_id int8, task_name text, task_icon text, repository_id int8, saved_set_id int8, primary key (work_item_version_id));
create table b_work_item_version_item (work_item_version_item_id int8 not null default nextval('b_work_item_version_item_seq'), work_item_version_id int8, item_id int8, status int4, primary key (work_item_version_item_id));

-- Tables that only native SQL uses (not mapped by Hibernate).

create sequence b_master_repository_item_seq;
create table b_master_repository_item (
    item_id bigint not null default nextval('b_master_repository_item_seq') primary key,
    repository_id bigint,
    plt_item_id bigint,
    staging_item_id bigint,
    has_error_ind bigint,
    has_error_ind_1 bigint,
    has_error_ind_2 bigint,
    has_error_ind_3 bigint,
    has_error_ind_4 bigint,
    has_error_ind_5 bigint,
    overall_error_ind bigint,
    validation_level_ind bigint,
    sync_action bigint,
    sync_action_delete bigint,
    is_duplicate bigint,
    record_state bigint,
    production_state bigint,
    workflow_state bigint,
    message_id text,
    transaction_id text,
    state_update_time timestamp,
    state_update_msg text,
    pk_col_1 text,
    pk_col_2 text,
    pk_col_3 text,
    pk_col_4 text,
    pk_col_5 text,
    attr_data text,
    creation_datetime timestamp,
    created_by bigint,
    last_update_datetime timestamp,
    last_update_by bigint,
    modify_action text,
    attr_last_update_datetime timestamp,
    attr_last_update_by bigint,
    external_session_info text,
    global_ind bigint,
    security_context_value bigint,
    merged_into_item_id bigint,
    rec_lock bigint,
    reclock bigint
);
create index b_master_rep_item_ie2 on b_master_repository_item (repository_id, pk_col_1, pk_col_2, pk_col_3, pk_col_4, pk_col_5);

create sequence b_repository_item_history_seq;
create table b_repository_item_history (
    repository_item_history_id bigint not null default nextval('b_repository_item_history_seq') primary key,
    master_repository_id bigint,
    item_id bigint,
    attr_data text,
    modification_datetime timestamp,
    modified_by bigint,
    modify_action text,
    reclock bigint,
    user_login text,
    record_state bigint,
    production_state bigint,
    workflow_state bigint,
    message_id text,
    transaction_id text,
    state_update_time timestamp,
    state_update_msg text,
    external_session_info text,
    entry_datetime timestamp,
    staging_item_id bigint,
    operation_user bigint,
    operation_job_id bigint,
    validation_level_ind bigint,
    security_context_value bigint,
    merged_into_item_id bigint
);
create index b_repository_item_history_ie1 on b_repository_item_history (item_id);

create table b_item_history_temp (
    history_id bigint,
    item_id bigint
);

create table b_repository_item_version (
    staging_item_id bigint,
    production_item_id bigint
);

create sequence b_sync_in_result_seq;
create table b_sync_in_result (
    sync_in_result_id bigint not null default nextval('b_sync_in_result_seq') primary key,
    entry_timestamp timestamp,
    line_num bigint,
    job_id bigint,
    action text,
    repository_name text,
    icd_id bigint,
    item_id bigint,
    item_auto_sequence_num text,
    parent_item_id bigint,
    parent_item_auto_sequence_num text,
    status text,
    message text,
    tax_node text,
    pk_col_1 text,
    pk_col_2 text,
    pk_col_3 text,
    pk_col_4 text,
    pk_col_5 text,
    source_data text
);
create index b_sync_in_result_ie1 on b_sync_in_result (job_id);

create sequence b_customer_repository_seq;
create table b_customer_repository (
    customer_repository_id bigint not null default nextval('b_customer_repository_seq') primary key,
    master_repository_id bigint,
    name text
);

create table b_customer_repository_item (
    item_id bigint,
    repository_id bigint,
    master_rep_item_id bigint,
    has_error_ind bigint
);

create sequence b_media_seq;
create table b_media (
    media_id bigint not null default nextval('b_media_seq') primary key,
    fqname text
);

create table b_media_mapping (
    media_id bigint,
    item_id bigint,
    master_repository_id bigint,
    attribute_id bigint
);

-- attr_data is text; this lets the PostgreSQL queries call xpath(path, attr_data) on it.
create function xpath(text, text) returns xml[] language sql immutable as
    $$ select pg_catalog.xpath($1, $2::xml) $$;

create function xpath_exists(text, text) returns boolean language sql immutable as
    $$ select pg_catalog.xpath_exists($1, $2::xml) $$;

-- xmlexists(... PASSING BY REF attr_data) is parsed into pg_catalog.xmlexists, so its text form goes there.
create function pg_catalog.xmlexists(text, text) returns boolean language sql immutable as
    $$ select pg_catalog.xmlexists($1, $2::xml) $$;

-- Ids that native SQL takes from the generic sequence.
create sequence hibernate_sequence;

-- Functions the code calls, through JDBC "{call ...}" escapes or inside SQL. pgjdbc runs a call
-- escape as "select * from f(...)": parameters the code registers as OUT are OUT parameters here,
-- and setInt/setLong arguments arrive as integer/bigint, setString arguments as varchar.

-- Value conversions used inside generated SQL.
create function epim_convert_xml_special_chars(p_value text) returns text language sql immutable as $$
    select replace(replace(replace(replace(replace(p_value, '&', '&amp;'), '<', '&lt;'), '>', '&gt;'), '"', '&quot;'), '''', '&apos;')
$$;
create function epim_convert_null_value(p_value text, p_default text) returns text language sql immutable as $$
    select coalesce(p_value, p_default)
$$;
create function epim_convert_empty_str_to_null(p_value text) returns text language sql immutable as $$
    select nullif(p_value, '')
$$;
-- Booleans are stored as 1/0; text forms such as Y/N, T/F, true/false and yes/no are mapped.
create function epim_convert_boolean_value(p_value text) returns text language sql immutable as $$
    select case when p_value is null then null
                when upper(trim(p_value)) in ('1', 'Y', 'YES', 'T', 'TRUE') then '1'
                when upper(trim(p_value)) in ('0', 'N', 'NO', 'F', 'FALSE') then '0'
                else p_value end
$$;
-- A media value keeps only its file name (the part after the last / or \).
create function epim_convert_media_value(p_value text) returns text language sql immutable as $$
    select case when p_value is null then null else regexp_replace(p_value, '^.*[\\/]', '') end
$$;
-- An automatic sequence value that is empty or 0 counts as not set.
create function epim_convert_auto_seq_null(p_value text) returns text language sql immutable as $$
    select case when trim(p_value) in ('', '0') then null else p_value end
$$;
-- Reads a timestamp in one of the input formats the server accepts; null when none fits.
create function epim_convert_timestamp_value(p_value text) returns timestamp language plpgsql stable as $$
declare
    fmts text[] := array['MM/DD/YYYY HH24:MI:SS', 'YYYY-MM-DD HH24:MI:SS', 'MM/DD/YYYY', 'YYYY-MM-DD'];
    f text;
begin
    if p_value is null or trim(p_value) = '' then
        return null;
    end if;
    foreach f in array fmts loop
        begin
            return to_timestamp(trim(p_value), f)::timestamp;
        exception when others then
            null;
        end;
    end loop;
    return null;
end $$;

-- Drops a table the code created (plt, import or work table), if it is there.
create function epim_drop_plt(p_table_name text) returns void language plpgsql as $$
begin
    execute format('drop table if exists %I', lower(p_table_name));
end $$;

-- Empties a plt table before it is loaded again.
create function epim_truncate_and_copy(p_table_name text) returns void language plpgsql as $$
begin
    execute format('truncate table %I', lower(p_table_name));
end $$;

-- Drops the work tables left by imports (temp_*, tmp_*, temporary_*).
create function epim_cleanup_import_temp_tables() returns void language plpgsql as $$
declare
    t record;
begin
    for t in select tablename from pg_tables where schemaname = current_schema()
             and (tablename like 'temp\_%' or tablename like 'tmp\_%' or tablename like 'temporary\_%') loop
        execute format('drop table if exists %I', t.tablename);
    end loop;
end $$;

-- Drops the bulk update error tables (bulkerr_*) older than the given time.
create function epim_cleanup_bulkerr_tables(p_expiration timestamp) returns void language plpgsql as $$
declare
    t record;
begin
    for t in select c.relname from pg_class c join pg_namespace n on n.oid = c.relnamespace
             join pg_stat_user_tables s on s.relid = c.oid
             where n.nspname = current_schema() and c.relkind = 'r' and c.relname like 'bulkerr\_%'
             and coalesce(s.last_analyze, s.last_autoanalyze, now()) < p_expiration loop
        execute format('drop table if exists %I', t.relname);
    end loop;
end $$;

-- The trading partner sequence epim_tpartner_sequence_<id>_seq: created at the starting number
-- when missing; a positive p_seq_num sets its next value.
create function epim_tp_sequence(p_tp_id bigint, p_start bigint, p_seq_num bigint) returns void language plpgsql as $$
declare
    seq text := 'epim_tpartner_sequence_' || p_tp_id || '_seq';
begin
    if not exists (select 1 from pg_class where relkind = 'S' and relname = seq) then
        execute format('create sequence %I start with %s minvalue 0', seq, greatest(coalesce(p_start, 1), 0));
    end if;
    if p_seq_num > 0 then
        execute format('alter sequence %I restart with %s', seq, p_seq_num);
    end if;
end $$;

-- The next number of a trading partner's sequence (as text).
create function epim_auto_sequence(p_value text, p_tp_id bigint) returns varchar language plpgsql as $$
declare
    seq text := 'epim_tpartner_sequence_' || p_tp_id || '_seq';
begin
    if p_value is not null and trim(p_value) not in ('', '0') then
        return p_value;
    end if;
    if not exists (select 1 from pg_class where relkind = 'S' and relname = seq) then
        perform epim_tp_sequence(p_tp_id, 1, 0);
    end if;
    return nextval(seq)::text;
end $$;

-- A GTIN-14: packaging indicator, company prefix, the next partner sequence number padded to
-- fill 13 digits, and the check digit. A value already set is kept.
create function epim_auto_gtin(p_value text, p_pkg_ind text, p_prefix text, p_tp_id bigint, p_code_set_id bigint)
        returns varchar language plpgsql as $$
declare
    body text;
    s int := 0;
    i int;
begin
    if p_value is not null and trim(p_value) not in ('', '0') then
        return p_value;
    end if;
    body := coalesce(nullif(p_pkg_ind, ''), '0') || coalesce(p_prefix, '');
    body := body || lpad(epim_auto_sequence(null, p_tp_id), greatest(13 - length(body), 1), '0');
    body := right(body, 13);
    for i in 1..13 loop
        s := s + substr(body, i, 1)::int * (case when i % 2 = 1 then 3 else 1 end);
    end loop;
    return body || ((10 - s % 10) % 10)::text;
end $$;

-- Identity values for the first sync of a trading partner: the plt view gets a GTIN for each of
-- its numbered rows.
create function epim_generate_first_time_sync_identities(p_view_name text, p_tp_id bigint, p_num_items bigint, p_gtin_prefix text)
        returns void language plpgsql as $$
declare
    i bigint;
begin
    execute format('create table if not exists %I (row_num bigint primary key, gtin varchar(14))', lower(p_view_name) || '_ident');
    for i in 1..coalesce(p_num_items, 0) loop
        execute format('insert into %I (row_num, gtin) values ($1, $2)', lower(p_view_name) || '_ident')
            using i, epim_auto_gtin(null, '0', p_gtin_prefix, p_tp_id, null);
    end loop;
end $$;

-- One sequence value for a bulk validation run.
create sequence epim_bulkval_seq;
create function "epim_bulkVal_sequence"(out p_value varchar) language sql as $$
    select nextval('epim_bulkval_seq')::varchar
$$;
create function epim_bulkval_sequence(out p_value varchar) language sql as $$
    select nextval('epim_bulkval_seq')::varchar
$$;

-- Text index over the item data (PostgreSQL full text search).
create function epim_build_text_index(p_index_name text) returns void language plpgsql as $$
begin
    execute format('create index if not exists %I on b_master_repository_item using gin (to_tsvector(''simple'', coalesce(attr_data, '''')))', lower(p_index_name));
end $$;
create function epim_drop_text_index(p_index_name text) returns void language plpgsql as $$
begin
    execute format('drop index if exists %I', lower(p_index_name));
end $$;

-- The item data of one item with each occurrence of the search words wrapped in the tags.
create function epim_markup(out p_result text, p_index_name text, p_item_id text, p_search text, p_start_tag text, p_end_tag text)
        language plpgsql as $$
declare
    w text;
begin
    select attr_data into p_result from b_master_repository_item where item_id = p_item_id::bigint;
    if p_result is null or p_search is null then
        return;
    end if;
    foreach w in array regexp_split_to_array(trim(p_search), '\s+') loop
        if w <> '' then
            p_result := regexp_replace(p_result, '(' || regexp_replace(w, '([\.\^\$\*\+\?\(\)\[\]\{\}\|\\])', '\\\1', 'g') || ')',
                                      p_start_tag || '\1' || p_end_tag, 'gi');
        end if;
    end loop;
end $$;

-- Replaces old_value by new_value in one attribute (element F_<id>) of one item.
create function epim_update_one_item_str_replace(p_item_id bigint, p_element text, p_new_value text, p_old_value text,
        p_whole_value_ind integer, p_repository_id text, p_history_ind integer, p_modify_date_ind integer)
        returns void language plpgsql as $$
declare
    cur text;
    val text;
begin
    select attr_data into cur from b_master_repository_item where item_id = p_item_id;
    if cur is null then
        return;
    end if;
    val := (xpath('/Item/' || p_element || '/text()', cur))[1]::text;
    if val is null then
        return;
    end if;
    val := replace(val, epim_convert_xml_special_chars(p_old_value), epim_convert_xml_special_chars(p_new_value));
    cur := regexp_replace(cur, '<' || p_element || '>[^<]*</' || p_element || '>', '<' || p_element || '>' || replace(val, '\', '\\') || '</' || p_element || '>');
    if p_history_ind = 1 then
        insert into b_repository_item_history (master_repository_id, item_id, attr_data, modification_datetime, modified_by,
                modify_action, record_state, production_state, workflow_state, message_id, transaction_id, state_update_time,
                state_update_msg, external_session_info, entry_datetime, staging_item_id, validation_level_ind,
                security_context_value, merged_into_item_id)
            select repository_id, item_id, attr_data, coalesce(last_update_datetime, creation_datetime),
                coalesce(last_update_by, created_by), modify_action, record_state, production_state, workflow_state,
                message_id, transaction_id, state_update_time, state_update_msg, external_session_info, now(),
                staging_item_id, validation_level_ind, security_context_value, merged_into_item_id
            from b_master_repository_item where item_id = p_item_id;
    end if;
    update b_master_repository_item set attr_data = cur, modify_action = 'update',
        attr_last_update_datetime = case when p_modify_date_ind = 1 then now() else attr_last_update_datetime end,
        last_update_datetime = case when p_modify_date_ind = 1 then now() else last_update_datetime end
        where item_id = p_item_id;
end $$;
create function epim_update_one_item_str_replace(p_item_id text, p_element text, p_new_value text, p_old_value text,
        p_whole_value_ind integer, p_repository_id text, p_history_ind integer, p_modify_date_ind integer)
        returns void language sql as $$
    select epim_update_one_item_str_replace(p_item_id::bigint, p_element, p_new_value, p_old_value,
        p_whole_value_ind, p_repository_id, p_history_ind, p_modify_date_ind)
$$;

-- The attribute XML of an item (<Item><F_1>value</F_1>...</Item>) with one element's value set, added under the
-- parent element, or removed (update-all jobs); the value is escaped here.
create function epim_update_xml_element(p_element text, p_value text, p_attr_data text) returns text language sql immutable as $$
    select regexp_replace(p_attr_data, '<' || p_element || '(>[^<]*</' || p_element || '>|/>)',
        '<' || p_element || '>' || replace(epim_convert_xml_special_chars(p_value), '\', '\\') || '</' || p_element || '>')
$$;
create function epim_insert_xml_element(p_element text, p_value text, p_parent text, p_attr_data text) returns text language sql immutable as $$
    select regexp_replace(p_attr_data, '</' || p_parent || '>\s*$',
        '<' || p_element || '>' || replace(epim_convert_xml_special_chars(p_value), '\', '\\') || '</' || p_element || '></' || p_parent || '>')
$$;
create function epim_delete_xml_element(p_element text, p_attr_data text) returns text language sql immutable as $$
    select regexp_replace(p_attr_data, '<' || p_element || '(>[^<]*</' || p_element || '>|/>)', '')
$$;

-- Sets one status attribute (by name) of the items the query selects (item_id column) in a
-- repository, recording history and the modify date as the options ask.
create function epim_update_bulk_from_sql(p_repository_name text, p_attr_name text, p_value text, p_query text, p_options text)
        returns void language plpgsql as $$
declare
    repo_id bigint;
    col text;
begin
    select master_repository_id into repo_id from b_master_repository where name = p_repository_name;
    col := lower(replace(p_attr_name, ' ', '_'));
    if p_options like '%<CreateHistory>Yes</CreateHistory>%' then
        execute 'insert into b_repository_item_history (master_repository_id, item_id, attr_data, modification_datetime, modified_by, '
            || 'modify_action, record_state, production_state, workflow_state, message_id, transaction_id, state_update_time, '
            || 'state_update_msg, external_session_info, entry_datetime) select repository_id, item_id, attr_data, '
            || 'coalesce(last_update_datetime, creation_datetime), coalesce(last_update_by, created_by), modify_action, record_state, '
            || 'production_state, workflow_state, message_id, transaction_id, state_update_time, state_update_msg, '
            || 'external_session_info, now() from b_master_repository_item where repository_id = $1 and item_id in (' || p_query || ')'
            using repo_id;
    end if;
    execute format('update b_master_repository_item set %I = $1', col)
        || case when p_options like '%<ModifyDate>Yes</ModifyDate>%' then ', last_update_datetime = now()' else '' end
        || ' where repository_id = $2 and item_id in (' || p_query || ')'
        using p_value::bigint, repo_id;
end $$;

-- Item counts of a repository (or of a saved set in it), within the given context and item
-- security clauses. Outputs: total, stage/prod indicator of the repository, in transition,
-- valid, warning, severe, not validated, valid in production, warning in production, severe in
-- production, not validated in production, valid not in production, warning not in production,
-- severe not in production, not validated not in production.
create function epim_repository_counts_with_security(p_repository_id bigint, p_context_sec text, p_item_sec text, p_saved_set_id bigint,
        out total bigint, out stage_prod_ind bigint, out in_transition bigint, out valid bigint, out warning bigint,
        out severe bigint, out not_validated bigint, out valid_in_prod bigint, out warning_in_prod bigint,
        out severe_in_prod bigint, out not_validated_in_prod bigint, out valid_not_in_prod bigint,
        out warning_not_in_prod bigint, out severe_not_in_prod bigint, out not_validated_not_in_prod bigint)
        language plpgsql as $$
declare
    w text := ' from b_master_repository_item bmi where bmi.repository_id = ' || p_repository_id;
begin
    if coalesce(p_context_sec, '') <> '' then w := w || ' and ' || p_context_sec; end if;
    if coalesce(p_item_sec, '') <> '' then w := w || ' and bmi.item_id in (' || p_item_sec || ')'; end if;
    if coalesce(p_saved_set_id, 0) <> 0 then
        w := w || ' and bmi.item_id in (select item_id from b_saved_set_item where saved_set_id = ' || p_saved_set_id || ')';
    end if;
    select coalesce(staging_production_ind, 0) into stage_prod_ind from b_master_repository where master_repository_id = p_repository_id;
    stage_prod_ind := coalesce(stage_prod_ind, 0);
    execute 'select count(*), count(*) filter (where has_error_ind = -1), count(*) filter (where has_error_ind = 0), '
        || 'count(*) filter (where has_error_ind = 1), count(*) filter (where has_error_ind = 3), '
        || 'count(*) filter (where has_error_ind = 2 or has_error_ind is null), '
        || 'count(*) filter (where has_error_ind = 0 and production_state = 1), count(*) filter (where has_error_ind = 1 and production_state = 1), '
        || 'count(*) filter (where has_error_ind = 3 and production_state = 1), count(*) filter (where (has_error_ind = 2 or has_error_ind is null) and production_state = 1), '
        || 'count(*) filter (where has_error_ind = 0 and coalesce(production_state, 0) <> 1), count(*) filter (where has_error_ind = 1 and coalesce(production_state, 0) <> 1), '
        || 'count(*) filter (where has_error_ind = 3 and coalesce(production_state, 0) <> 1), count(*) filter (where (has_error_ind = 2 or has_error_ind is null) and coalesce(production_state, 0) <> 1)'
        || w
        into total, in_transition, valid, warning, severe, not_validated, valid_in_prod, warning_in_prod, severe_in_prod,
             not_validated_in_prod, valid_not_in_prod, warning_not_in_prod, severe_not_in_prod, not_validated_not_in_prod;
end $$;

-- Item counts by validation level (has_error_ind_1 .. has_error_ind_5 set to an error) of a
-- repository or saved set. Outputs: total, then the counts of levels 1 to 5, then items valid
-- on every level.
create function epim_repository_validation_level_counts_with_security(p_repository_id bigint, p_context_sec text, p_item_sec text,
        p_saved_set_id bigint, out total bigint, out level1 bigint, out level2 bigint, out level3 bigint, out level4 bigint,
        out level5 bigint, out all_valid bigint) language plpgsql as $$
declare
    w text := ' from b_master_repository_item bmi where bmi.repository_id = ' || p_repository_id;
begin
    if coalesce(p_context_sec, '') <> '' then w := w || ' and ' || p_context_sec; end if;
    if coalesce(p_item_sec, '') <> '' then w := w || ' and bmi.item_id in (' || p_item_sec || ')'; end if;
    if coalesce(p_saved_set_id, 0) <> 0 then
        w := w || ' and bmi.item_id in (select item_id from b_saved_set_item where saved_set_id = ' || p_saved_set_id || ')';
    end if;
    execute 'select count(*), count(*) filter (where has_error_ind_1 in (1, 3)), count(*) filter (where has_error_ind_2 in (1, 3)), '
        || 'count(*) filter (where has_error_ind_3 in (1, 3)), count(*) filter (where has_error_ind_4 in (1, 3)), '
        || 'count(*) filter (where has_error_ind_5 in (1, 3)), count(*) filter (where coalesce(overall_error_ind, has_error_ind) = 0)' || w
        into total, level1, level2, level3, level4, level5, all_valid;
end $$;

-- Count rows by number of links of a link relationship: label, number of links, number of
-- parent items with that many links, (unused), total items; at most p_max_count rows.
create function epim_link_relationship_counts(p_repository_id bigint, p_link_id bigint, p_max_count integer, p_saved_set_id integer)
        returns table (data_label text, link_count bigint, item_count bigint, unused bigint, total_count bigint) language sql as $$
    with items as (
        select bmi.item_id from b_master_repository_item bmi where bmi.repository_id = p_repository_id
        and (coalesce(p_saved_set_id, 0) = 0 or bmi.item_id in (select item_id from b_saved_set_item where saved_set_id = p_saved_set_id))),
    counts as (
        select i.item_id, (select count(*) from b_repository_link l where l.link_relationship_id = p_link_id and l.parent_item_id = i.item_id) as n
        from items i)
    select n::text, n, count(*), null::bigint, (select count(*) from items)
    from counts group by n order by 2 limit p_max_count
$$;

-- Count rows by number of images of an image context: label, number of images, number of items.
create function epim_image_link_counts(p_repository_name text, p_image_context text, p_max_count integer, p_saved_set_id integer)
        returns table (data_label text, image_count bigint, item_count bigint) language sql as $$
    with items as (
        select bmi.item_id from b_master_repository_item bmi join b_master_repository r on r.master_repository_id = bmi.repository_id
        where r.name = p_repository_name
        and (coalesce(p_saved_set_id, 0) = 0 or bmi.item_id in (select item_id from b_saved_set_item where saved_set_id = p_saved_set_id))),
    counts as (
        select i.item_id, (select count(*) from b_media_mapping m where m.item_id = i.item_id) as n from items i)
    select n::text, n, count(*) from counts group by n order by 2 limit p_max_count
$$;

-- A page of the rows of a select, and the row count of the count select.
create function epim_page_rs(p_sql text, p_start_row integer, p_end_row integer, p_count_sql text, out p_total integer, out p_rows refcursor)
        language plpgsql as $$
begin
    execute p_count_sql into p_total;
    open p_rows for execute p_sql || ' offset ' || greatest(p_start_row - 1, 0) || ' limit ' || greatest(p_end_row - p_start_row + 1, 0);
end $$;

-- Adds the LAST_UPDATE_DATETIME column to the snapshot tables that lack it.
create function epim_add_snapshot_update_col(p_use_tab_name integer, p_use_restricted_name integer) returns void language plpgsql as $$
declare
    t record;
begin
    for t in select tablename from pg_tables where schemaname = current_schema() and tablename like 'b\_snapshot\_%'
             and not exists (select 1 from information_schema.columns c where c.table_schema = current_schema()
                             and c.table_name = pg_tables.tablename and c.column_name = 'last_update_datetime') loop
        execute format('alter table %I add column last_update_datetime timestamp', t.tablename);
    end loop;
end $$;

-- Widens the value columns of a contents replacement results table to those of its source table.
create function epim_contents_replacement_colsize(p_table_name text, p_results_table_name text) returns void language plpgsql as $$
declare
    c record;
begin
    for c in select column_name from information_schema.columns where table_name = lower(p_results_table_name)
             and data_type = 'character varying' loop
        execute format('alter table %I alter column %I type text', lower(p_results_table_name), c.column_name);
    end loop;
end $$;

-- Friendly views over the items of a repository: one column per attribute, named by the
-- attribute (its restricted name when asked), besides the item state columns.
create function epim_friendly_view_columns(p_repository_name text, p_use_restricted_name integer, p_lang_suffix text)
        returns text language plpgsql stable as $$
declare
    cols text := 'bmi.item_id, bmi.repository_id, bmi.has_error_ind, bmi.record_state, bmi.production_state, bmi.workflow_state, '
        || 'bmi.creation_datetime, bmi.created_by, bmi.last_update_datetime, bmi.last_update_by';
    a record;
begin
    for a in select fa.format_attr_id, fa.name, fa.restricted_name from b_format_attr fa
             join b_master_repository r on r.profile_id = fa.profile_id
             where r.name = p_repository_name order by fa.sequence_num, fa.format_attr_id loop
        cols := cols || format(', (xpath(%L, bmi.attr_data))[1]::text as %I',
            '/Item/F_' || a.format_attr_id || coalesce(p_lang_suffix, '') || '/text()',
            case when p_use_restricted_name = 1 and a.restricted_name is not null then a.restricted_name else a.name end);
    end loop;
    return cols;
end $$;
create function epim_create_friendly_view(p_view_name text, p_repository_name text, p_use_restricted_name integer default 0)
        returns void language plpgsql as $$
begin
    execute format('drop view if exists %I', lower(p_view_name));
    execute format('create view %I as select %s from b_master_repository_item bmi join b_master_repository r '
        || 'on r.master_repository_id = bmi.repository_id where r.name = %L', lower(p_view_name),
        epim_friendly_view_columns(p_repository_name, p_use_restricted_name, null), p_repository_name);
end $$;
create function epim_create_friendly_lang_view(p_view_name text, p_lang_suffix text, p_repository_name text, p_use_restricted_name integer)
        returns void language plpgsql as $$
begin
    execute format('drop view if exists %I', lower(p_view_name));
    execute format('create view %I as select %s from b_master_repository_item bmi join b_master_repository r '
        || 'on r.master_repository_id = bmi.repository_id where r.name = %L', lower(p_view_name),
        epim_friendly_view_columns(p_repository_name, p_use_restricted_name, p_lang_suffix), p_repository_name);
end $$;
-- The views epim_rep_v<id> (attribute names) and epim_rep_sv<id> (restricted names) of a repository.
create function epim_create_no_pref_view(p_repository_id bigint, p_use_restricted_name integer) returns void language plpgsql as $$
declare
    repo text;
begin
    select name into repo from b_master_repository where master_repository_id = p_repository_id;
    if repo is null then
        return;
    end if;
    perform epim_create_friendly_view('epim_rep_v' || p_repository_id, repo, 0);
    if p_use_restricted_name = 1 then
        perform epim_create_friendly_view('epim_rep_sv' || p_repository_id, repo, 1);
    end if;
end $$;
-- A view <prefix><table> over a table of another database is not available on PostgreSQL
-- (no cross-database queries); a view of the table in this database is made instead.
create function epim_create_image_view(p_database_name text, p_table_name text, p_prefix text) returns void language plpgsql as $$
begin
    execute format('create or replace view %I as select * from %I', lower(p_prefix || p_table_name), lower(p_table_name));
end $$;

-- Saved sets.
create function epim_new_saved_set(p_name text, p_repository_id bigint, p_user_id bigint) returns bigint language plpgsql as $$
declare
    new_id bigint;
begin
    insert into b_saved_set (master_repository_id, user_id, name, description, shared_ind, creation_datetime, last_update_datetime, temporary_ind)
        values (p_repository_id, p_user_id, p_name, p_name, 0, now(), now(), 0) returning saved_set_id into new_id;
    insert into b_saved_set_repo (saved_set_id, master_repository_id) values (new_id, p_repository_id);
    return new_id;
end $$;

-- Copies a staging saved set into the production partner repository (the items' production
-- versions). Outputs: the new saved set id and a warning text (null when all items were found).
create function epim_create_saved_set_from_saved_set(p_saved_set_id integer, p_repo_type_ind integer,
        out p_new_saved_set_id bigint, out p_message varchar) language plpgsql as $$
declare
    ss record;
    prod_repo bigint;
    missing bigint;
begin
    select * into ss from b_saved_set where saved_set_id = p_saved_set_id;
    select staging_prod_partner_repo_id into prod_repo from b_master_repository where master_repository_id = ss.master_repository_id;
    p_new_saved_set_id := epim_new_saved_set(ss.name, prod_repo, ss.user_id);
    insert into b_saved_set_item (saved_set_id, item_id)
        select p_new_saved_set_id, coalesce(v.production_item_id, p.item_id)
        from b_saved_set_item si
        left join b_repository_item_version v on v.staging_item_id = si.item_id
        left join b_master_repository_item p on p.staging_item_id = si.item_id and p.repository_id = prod_repo
        where si.saved_set_id = p_saved_set_id and coalesce(v.production_item_id, p.item_id) is not null;
    select count(*) - (select count(*) from b_saved_set_item where saved_set_id = p_new_saved_set_id) into missing
        from b_saved_set_item where saved_set_id = p_saved_set_id;
    if missing > 0 then
        p_message := missing || ' items of the saved set have no production version';
    end if;
end $$;

-- Moves (refreshes) a saved set to production: a saved set of the production versions of its
-- items in the given repository (or the partner repository). Output: the production saved set id.
create function epim_move_saved_set_to_prod(p_saved_set_id bigint, p_repository_id bigint, out p_new_saved_set_id bigint)
        language plpgsql as $$
declare
    ss record;
    prod_repo bigint := p_repository_id;
begin
    select * into ss from b_saved_set where saved_set_id = p_saved_set_id;
    if prod_repo is null then
        select staging_prod_partner_repo_id into prod_repo from b_master_repository where master_repository_id = ss.master_repository_id;
    end if;
    select saved_set_id into p_new_saved_set_id from b_saved_set where name = ss.name and master_repository_id = prod_repo limit 1;
    if p_new_saved_set_id is null then
        p_new_saved_set_id := epim_new_saved_set(ss.name, prod_repo, ss.user_id);
    else
        delete from b_saved_set_item where saved_set_id = p_new_saved_set_id;
    end if;
    insert into b_saved_set_item (saved_set_id, item_id)
        select p_new_saved_set_id, p.item_id from b_saved_set_item si
        join b_master_repository_item p on p.staging_item_id = si.item_id and p.repository_id = prod_repo
        where si.saved_set_id = p_saved_set_id;
end $$;

-- A saved set of the items linked (as children, through the named link relationship) to the
-- items of a saved set of the top repository. Output: the new saved set's name.
create function epim_create_saved_set_for_linked_items(p_saved_set_name text, p_repository_name text, p_link_name text,
        p_debug_ind integer, out p_new_saved_set_name varchar) language plpgsql as $$
declare
    src record;
    lr record;
    new_id bigint;
begin
    select ss.* into src from b_saved_set ss join b_master_repository r on r.master_repository_id = ss.master_repository_id
        where ss.name = p_saved_set_name and r.name = p_repository_name limit 1;
    select * into lr from b_link_relationship where name = p_link_name limit 1;
    p_new_saved_set_name := p_saved_set_name || '_' || p_link_name || '_' || to_char(now(), 'YYYYMMDDHH24MISS');
    select child_repository_id into lr.master_repository_id from b_link_child_repository where link_relationship_id = lr.link_relationship_id limit 1;
    new_id := epim_new_saved_set(p_new_saved_set_name, lr.master_repository_id, src.user_id);
    insert into b_saved_set_item (saved_set_id, item_id)
        select distinct new_id, l.child_item_id from b_repository_link l
        join b_saved_set_item si on si.item_id = l.parent_item_id and si.saved_set_id = src.saved_set_id
        where l.link_relationship_id = lr.link_relationship_id;
end $$;

-- The saved set of the items of a source saved set that may be promoted under the validation
-- type (0 all, 1 valid only, 2 valid or warning). It is named <source saved set>_PROMOTE.
create function epim_promote_create_saved_set(p_saved_set_name text, p_repository_name text, p_validation_type integer)
        returns void language plpgsql as $$
declare
    src record;
    new_id bigint;
begin
    select ss.* into src from b_saved_set ss join b_master_repository r on r.master_repository_id = ss.master_repository_id
        where ss.name = p_saved_set_name and r.name = p_repository_name limit 1;
    delete from b_saved_set_item where saved_set_id in (select saved_set_id from b_saved_set where name = p_saved_set_name || '_PROMOTE'
        and master_repository_id = src.master_repository_id);
    delete from b_saved_set_repo where saved_set_id in (select saved_set_id from b_saved_set where name = p_saved_set_name || '_PROMOTE'
        and master_repository_id = src.master_repository_id);
    delete from b_saved_set where name = p_saved_set_name || '_PROMOTE' and master_repository_id = src.master_repository_id;
    new_id := epim_new_saved_set(p_saved_set_name || '_PROMOTE', src.master_repository_id, src.user_id);
    insert into b_saved_set_item (saved_set_id, item_id)
        select new_id, si.item_id from b_saved_set_item si join b_master_repository_item i on i.item_id = si.item_id
        where si.saved_set_id = src.saved_set_id
        and (p_validation_type = 0 or (p_validation_type = 1 and i.has_error_ind = 0) or (p_validation_type = 2 and i.has_error_ind in (0, 1)));
end $$;

-- Sets on the given items the attributes of an attribute list (<Attrs><keyValuePair><attrSystemName>F_1</attrSystemName>
-- <attrValue>value</attrValue></keyValuePair>...</Attrs>) and the state columns of a status list (<Status><keyValuePair>
-- <statusAttrName>record_state</statusAttrName><statusValue>1</statusValue></keyValuePair>...</Status>).
create function epim_apply_promote_xml(p_item_ids bigint[], p_attrs_xml xml, p_status_xml xml) returns void language plpgsql as $$
declare
    e record;
begin
    for e in select x.n, x.v from xmltable('/Attrs/keyValuePair' passing p_attrs_xml
             columns n text path 'attrSystemName', v text path 'attrValue') x loop
        update b_master_repository_item set attr_data = case when attr_data ~ ('<' || e.n || '[>/]')
            then epim_update_xml_element(e.n, e.v, attr_data) else epim_insert_xml_element(e.n, e.v, 'Item', attr_data) end
            where item_id = any(p_item_ids);
    end loop;
    for e in select lower(x.n) as col, x.v from xmltable('/Status/keyValuePair' passing p_status_xml
             columns n text path 'statusAttrName', v text path 'statusValue') x loop
        execute format('update b_master_repository_item set %I = $1 where item_id = any($2)', e.col) using e.v::bigint, p_item_ids;
    end loop;
end $$;

-- Promotes staging items to the production repository: each item (of the saved set, or of the
-- comma-separated item id list) allowed by the validation type is copied over the production item
-- of the same key (of the same staging item when it has no key), else inserted; then the attribute
-- and status lists are set on the production and the staging items, and the job's history gets the
-- count of promoted items in its extra data.
-- Outputs: the name of the saved set of the promoted production items, and their ids.
create function epim_promote_bulk(p_src_repo text, p_target_repo text, p_saved_set_name text, p_item_ids text,
        p_validation_type integer, p_prod_attrs_xml xml, p_staging_attrs_xml xml, p_prod_status_xml xml, p_staging_status_xml xml,
        p_debug_ind integer, out p_prod_saved_set_name varchar, out p_target_item_ids varchar, p_job_id bigint default null,
        p_time timestamp default null) language plpgsql as $$
declare
    src_id bigint;
    tgt_id bigint;
    ids bigint[];
    prod_ids bigint[] := '{}';
    s record;
    pid bigint;
    ss_id bigint;
begin
    select master_repository_id into src_id from b_master_repository where name = p_src_repo;
    select master_repository_id into tgt_id from b_master_repository where name = p_target_repo;
    if p_saved_set_name is not null then
        select array_agg(si.item_id) into ids from b_saved_set_item si join b_saved_set ss on ss.saved_set_id = si.saved_set_id
            where ss.name = p_saved_set_name
            and ss.saved_set_id in (select saved_set_id from b_saved_set_repo where master_repository_id = src_id);
    else
        select array_agg(trim(x)::bigint) into ids from unnest(string_to_array(p_item_ids, ',')) x where trim(x) <> '';
    end if;
    select array_agg(item_id) into ids from b_master_repository_item where item_id = any(coalesce(ids, '{}'))
        and (p_validation_type = 0 or (p_validation_type = 1 and has_error_ind = 0) or (p_validation_type = 2 and has_error_ind in (0, 1)));
    ids := coalesce(ids, '{}');
    for s in select * from b_master_repository_item where item_id = any(ids) order by item_id loop
        update b_master_repository_item set attr_data = s.attr_data, staging_item_id = s.item_id, has_error_ind = s.has_error_ind,
            last_update_datetime = coalesce(p_time, now()), modify_action = 'update'
            where repository_id = tgt_id and (s.pk_col_1 is not null or staging_item_id = s.item_id) and (pk_col_1, pk_col_2, pk_col_3,
            pk_col_4, pk_col_5) is not distinct from (s.pk_col_1, s.pk_col_2, s.pk_col_3, s.pk_col_4, s.pk_col_5) returning item_id into pid;
        if not found then
            insert into b_master_repository_item (repository_id, staging_item_id, attr_data, pk_col_1, pk_col_2, pk_col_3, pk_col_4,
                pk_col_5, has_error_ind, record_state, production_state, workflow_state, creation_datetime, created_by, modify_action,
                global_ind, validation_level_ind, overall_error_ind, security_context_value)
                values (tgt_id, s.item_id, s.attr_data, s.pk_col_1, s.pk_col_2, s.pk_col_3, s.pk_col_4, s.pk_col_5, s.has_error_ind,
                s.record_state, 1, s.workflow_state, coalesce(p_time, now()), s.created_by, 'new', s.global_ind, s.validation_level_ind,
                s.overall_error_ind, s.security_context_value) returning item_id into pid;
        end if;
        prod_ids := prod_ids || pid;
    end loop;
    perform epim_apply_promote_xml(prod_ids, p_prod_attrs_xml, p_prod_status_xml);
    perform epim_apply_promote_xml(ids, p_staging_attrs_xml, p_staging_status_xml);
    update b_master_repository_item set production_state = 1 where item_id = any(ids);
    update b_job_history set extra_data = '<STAG_SS_ITEM_TO_PROMOTE_COUNT>' || coalesce(array_length(ids, 1), 0)
        || '</STAG_SS_ITEM_TO_PROMOTE_COUNT>' where job_id = p_job_id;
    p_prod_saved_set_name := coalesce(p_saved_set_name, 'promote') || '_' || coalesce(p_job_id::text, to_char(now(), 'YYYYMMDDHH24MISS'));
    ss_id := epim_new_saved_set(p_prod_saved_set_name, tgt_id, 1);
    insert into b_saved_set_item (saved_set_id, item_id) select ss_id, unnest(prod_ids);
    p_target_item_ids := array_to_string(prod_ids, ',');
end $$;

-- Promotes the items of a saved set from the source to the target repository (see
-- epim_promote_bulk) and names the saved sets of the new and the updated production items.
create function epim_promote_from_saved_set(p_saved_set_name text, p_src_repo text, p_target_repo text, p_target_attrs_xml text,
        p_src_attrs_xml text, p_target_status_xml text, p_src_status_xml text, p_preserve_attrs_xml text,
        p_new_items_saved_set_name text, p_updated_items_saved_set_name text, p_result_log text) returns void language plpgsql as $$
declare
    r record;
begin
    select * into r from epim_promote_bulk(p_src_repo, p_target_repo, p_saved_set_name, null, 0, p_target_attrs_xml::xml, p_src_attrs_xml::xml,
        p_target_status_xml::xml, p_src_status_xml::xml, 0);
    if p_new_items_saved_set_name is not null then
        update b_saved_set set name = p_new_items_saved_set_name where name = r.p_prod_saved_set_name;
    end if;
end $$;

-- Loads the pending request rows of an import work table (columns item_id, format_attr_id,
-- attr_value, ...) into pending requests of the repository. Outputs: inserts (or deletes),
-- items, attributes, errors, item errors, attribute errors.
create function epim_pending_request_import(p_table_name text, p_repository_id integer, p_approval_req_ind integer,
        out num_rows integer, out num_items integer, out num_attrs integer, out num_errors integer,
        out num_item_errors integer, out num_attr_errors integer) language plpgsql as $$
begin
    execute format('select count(*), count(distinct item_id), count(distinct format_attr_id) from %I', lower(p_table_name))
        into num_rows, num_items, num_attrs;
    num_errors := 0;
    num_item_errors := 0;
    num_attr_errors := 0;
end $$;
create function epim_pending_request_import_delete(p_table_name text, p_repository_id integer, p_approval_req_ind integer,
        out num_rows integer, out num_items integer, out num_attrs integer, out num_errors integer,
        out num_item_errors integer, out num_attr_errors integer) language plpgsql as $$
begin
    execute format('select count(*), count(distinct item_id), 0 from %I', lower(p_table_name)) into num_rows, num_items, num_attrs;
    num_errors := 0;
    num_item_errors := 0;
    num_attr_errors := 0;
end $$;

-- Change data capture is a SQL Server feature; on PostgreSQL the changed items are those whose
-- last update falls in the period.
create function epim_cdc_items(p_begin timestamp, p_end timestamp, p_mode integer) returns table (item_count integer) language sql as $$
    select count(*)::integer from b_master_repository_item where coalesce(last_update_datetime, creation_datetime) between p_begin and p_end
$$;

-- Some calls name the functions with the SQL Server schema prefix dbo.; these forward to the
-- functions above.
create schema dbo;
create function dbo.epim_convert_timestamp_value(p_value text) returns timestamp language sql stable as $$
    select public.epim_convert_timestamp_value(p_value)
$$;
create function dbo.epim_cdc_items(p_begin timestamp, p_end timestamp, p_mode integer) returns table (item_count integer) language sql as $$
    select * from public.epim_cdc_items(p_begin, p_end, p_mode)
$$;
create function dbo.epim_cleanup_import_temp_tables() returns void language sql as $$
    select public.epim_cleanup_import_temp_tables()
$$;
create function dbo.epim_convert_xml_special_chars(p_value text) returns text language sql immutable as $$
    select public.epim_convert_xml_special_chars(p_value)
$$;
create function dbo.epim_convert_null_value(p_value text, p_default text) returns text language sql immutable as $$
    select public.epim_convert_null_value(p_value, p_default)
$$;
create function dbo.epim_convert_media_value(p_value text) returns text language sql immutable as $$
    select public.epim_convert_media_value(p_value)
$$;
create function dbo.epim_convert_boolean_value(p_value text) returns text language sql immutable as $$
    select public.epim_convert_boolean_value(p_value)
$$;

-- Rows the server needs to start.
-- The system user has id 1 (DataAccessHelper treats user 1 as the administrator). Its password
-- is stored encoded as CryptoHelper.encodeUsingSecretKey gives it with the configured
-- encryption.secret.key (epim-local-secret): the stored value below is the password "system".
insert into b_user (user_id, login, pswd, first_name, last_name, description, ldap_ind, impersonate_ind, logged_in_ind,
        security_context_user_ind, security_context_manager_ind, created_by, created_by_login, creation_datetime,
        last_update_by, last_update_by_login, last_update_datetime)
    values (1, 'system', 'i/N96FRt78yEHkAkvP8PXw==', 'System', 'Administrator', 'System administrator', 0, 0, 0,
        0, 0, 1, 'system', now(), 1, 'system', now());
alter sequence b_user_seq restart with 2;

-- Group 1 is the administrators' group (DataAccessHelper grants its members every capability and object); the
-- system user is its member. Every user may read the users (object security with no user and no group), so a
-- user's own session loads its user.
insert into b_group (group_id, name, description, created_by, creation_datetime, last_update_by, last_update_datetime)
    values (1, 'Administrators', 'Administrators', 1, now(), 1, now());
alter sequence b_group_seq restart with 2;
insert into b_group_user (group_id, user_id) values (1, 1);
insert into b_obj_security (obj_name, permission_bitmask) values ('Buser', 1);

-- Attribute ids up to 92 are the seeded attributes the code names (EPIMConstants.ATTR_GTIN 1, ATTR_INDUSTRY 5, ...,
-- ATTR_DISCONTINUED_DATE 92): the attributes users make get ids after them, and their profile attributes the same
-- ids (item values are keyed F_<profile attribute id>, imports and some engines key them F_<attribute id>).
alter sequence b_attr_seq restart with 1000;
alter sequence b_format_attr_seq restart with 1000;

-- The server row; it has no licence key.
insert into b_server (server_id, license_key, last_update_datetime) values (1, null, now());
alter sequence b_server_seq restart with 2;

-- The default language.
insert into b_language (language_id, name, description, extension, default_ind, active_ind, type_ind, sequence_num)
    values (1, 'English', 'English (United States)', 'en_US', 1, 1, 0, 1);
alter sequence b_language_seq restart with 2;

-- Server properties read at start: no log or session sweeps by default.
insert into b_server_property (server_property_id, property_key, property_value, property_type, description) values
    (1, 'CleanSystemLogsInd', '0', 'System', 'Delete old log files (1) or not (0)'),
    (2, 'CleanSystemLogsInterval', '7', 'System', 'Age in days of the log files that are deleted'),
    (3, 'TimeoutSessionsInd', '0', 'System', 'Time out idle sessions (1) or not (0)'),
    (4, 'TimeoutSessionsInterval', '60', 'System', 'Idle minutes before a session times out');
alter sequence b_server_property_seq restart with 5;
