/*
 * Builds one in-memory table that maps integer string ids to fixed English text, filled by a
 * static initialiser the first time the class is initialised. Nothing here renders or formats
 * text. Callers fetch an entry with STRING.get(id) and then show it, append it to other text, pass
 * it to a formatter, or, for a few identifier-style entries, compare it exactly. The put calls run
 * top to bottom in source order, so the grouping blank lines and heading comments affect nothing
 * at run time. The map reference is final, but that fixes only the reference, not the map's
 * contents.
 */
package com.evlarix.kdsmart;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain-Java table of the app's display strings, looked up by R.string id through STRING. The
 * static block below runs once, when the class is initialised, so every entry is present before
 * any code can read STRING through this class.
 */
public class R_strings {

    /**
     * Keys are R.string id constants and values are the English text for each id. A lookup of an
     * id that is never put here returns null, because HashMap.get returns null for an absent key.
     * If two ids ever shared the same int value, the later put below would silently replace the
     * earlier text.
     */
    public static final Map<Integer,String> STRING = new HashMap<Integer,String>();

    static {

        // The first put of the block. Because put replaces any text already held for a key, moving
        // an entry up or down changes the result only if its id shares a value with another id.
        STRING.put(R.string.app_name, "KDSmart");

        // A different id name from app_name, so the title and this tagline are fetched with
        // separate lookups and one can be reworded without touching the other.
        STRING.put(R.string.app_the_smart_way_to_score, "The Smart way to Score");

        // The short action labels here contain no percent signs, braces or escapes, so handing
        // them to a formatter yields the same text as showing them directly.
        STRING.put(R.string.action_take_snapshot, "Snapshot");
        STRING.put(R.string.action_field_view,"Field View");
        STRING.put(R.string.action_settings,"Settings");
        STRING.put(R.string.action_swap_sides, "Swap Sides");

        STRING.put(R.string.action_change_visit_order, "Change Visit Order");
        // Lock and unlock use two different id names rather than one toggled text, so a caller has
        // to pick between them; the preference and checkbox entries further down also read "Lock
        // Scored Traits" under their own ids.
        STRING.put(R.string.action_lock_scored_traits, "Lock Scored Traits");
        STRING.put(R.string.action_unlock_scored_traits, "Unlock Scored Traits");
        STRING.put(R.string.action_activate_scanner, "Scanner");
        STRING.put(R.string.action_config_plot_info, "Configure Plot Info");

        STRING.put(R.string.answer_no, "No");
        STRING.put(R.string.answer_yes, "Yes");

        STRING.put(R.string.btn_text_add_tag, "Add");
        STRING.put(R.string.btn_set_values, "Set Values");
        STRING.put(R.string.btn_cancel, "\u2718");
        // Check mark U+2713, also one character long. With the ballot X above, the commit and
        // cancel buttons carry symbols rather than words.
        STRING.put(R.string.btn_commit, "\u2713");
        STRING.put(R.string.btn_apply, "Apply");

        STRING.put(R.string.btn_close, "Close");
        STRING.put(R.string.btn_delete, "Delete");
        STRING.put(R.string.btn_export,"Export");
        STRING.put(R.string.btn_stop,"Stop");
        // The without-dbid export shows the same text as btn_export. Only the with-dbid variant
        // tells the user that database ids are included.
        STRING.put(R.string.btn_export_without_dbid, "Export");
        STRING.put(R.string.btn_export_with_dbid, "Export with Database ID");

        // The id name says comment but the text says Tag. A lookup of btn_add_new_comment returns
        // "Add New Tag", and the same comment-to-Tag wording appears for import_as_plot_comments
        // further down.
        STRING.put(R.string.btn_add_new_comment, "Add New Tag");
        // The kill and revive id names map to the words Deactivate and Activate. The plot pair
        // just below follows the same mapping, so neither "kill" nor "revive" appears in the
        // user-visible text.
        STRING.put(R.string.btn_kill_specimen,"Deactivate Specimen");
        STRING.put(R.string.btn_revive_specimen, "Activate Specimen");
        STRING.put(R.string.btn_revive_plot, "Activate Plot");
        STRING.put(R.string.btn_kill_plot,"Deactivate Plot");

        STRING.put(R.string.btn_plot_image,"Plot");
        // Same text as btn_add_edit_tag_use further down, under a different id name.
        STRING.put(R.string.btn_use, "Use");
        STRING.put(R.string.btn_use_folder, "Use Current Folder");

        // HEADINGS

        STRING.put(R.string.hdg_plots_per_group, "Plots per Group");
        // The id says visit order, while the text says Collection Order, which is the same wording
        // the collOrder_pref title uses further down.
        STRING.put(R.string.hdg_visit_order,"Collection Order");
        STRING.put(R.string.hdg_organism_type, "Organism Type");
        STRING.put(R.string.hdg_scored_traits, "Scored Traits");
        // A button label placed among the headings. Where an entry sits in the block has no
        // bearing on how it is looked up.
        STRING.put(R.string.btn_start_scoring, "Start Scoring");

        STRING.put(R.string.hdg_trial_name, "Trial Name");
        // This acronym id reads Abbreviation, while import_as_trial_acronym further down reads
        // Trial Alias and hint_no_acronym reads No Acronym, so different screens use different
        // words for acronym-named ids.
        STRING.put(R.string.hdg_trial_acronym, "Abbreviation");
        STRING.put(R.string.hdg_trial_planting_date, "Planting Date");
        // The ampersand and the slash are plain characters of the label; the table does not
        // interpret either one.
        STRING.put(R.string.hdg_trial_plot_column_row_names,"Plot & X/Y Axis Names");
        STRING.put(R.string.hdg_plot_ident_option,"Plot Identification");
        STRING.put(R.string.hdg_trial_note, "Note");
        STRING.put(R.string.hdg_trait_name_style, "Trait Name Style");
        STRING.put(R.string.hdg_trial_traits,"Traits & Measurements");

        // The first of four trait-name-style labels. This one has no suffix, while the three below
        // show a sample name followed by the suffix each style uses; the desc_tns_* entries near
        // the end give the same examples without markup.
        STRING.put(R.string.html_trait_name_style_no_instances, "No Instances");
        // Single quotes delimit the font attribute, so the Java literal needs no escaped double
        // quotes. The font element wraps only the suffix and leaves the word Trait outside it.
        STRING.put(R.string.html_trait_name_style_2underscores_digits, "Trait<font color='0x00ddff'>__123</font>");
        STRING.put(R.string.html_trait_name_style_trailing_colon, "Trait:<font color='0x00ddff'>123</font>");
        // Unlike the two styles above, trailing digits have no separator, so the example reads
        // Trait followed directly by 123.
        STRING.put(R.string.html_trait_name_style_trailing_digits, "Trait<font color='0x00ddff'>123</font>");

        STRING.put(R.string.manage_trials_heading, "Manage Trials");


        // Hyphen-wrapped placeholder text, in the same style as the -none-, -not-scored- and -no
        // note- entries further down.
        STRING.put(R.string.title_no_trial, "-No Trial-");
        STRING.put(R.string.message_no_active_trial,"No Active Trial");
        STRING.put(R.string.hint_no_acronym, "No Acronym");

        STRING.put(R.string.title_critical_error, "Critical Error");
        STRING.put(R.string.msg_no_database_available, "No Database Available");
        // Uses the British spelling initialisation. Lookups return the text exactly as written, so
        // any comparison against this message has to match it character for character.
        STRING.put(R.string.msg_problem_during_database_init,"Problem during database initialisation");

        STRING.put(R.string.title_edit_trial, "Edit Trial");
        STRING.put(R.string.msg_no_trial_selected, "No Trial Selected");
        STRING.put(R.string.msg_trial_is_not_editable, "This Trial is not Editable");
        // \n is a Java newline escape, so the stored text is two lines: the status, then the
        // instruction to import. The two entries below have the same shape.
        STRING.put(R.string.no_trials_available, "No Trials Available.\nUse Import to load some");
        STRING.put(R.string.no_traits_available, "No Traits Available.\nUse Import to load some");
        STRING.put(R.string.no_tags_available, "No Tags Available.\nUse Import to load some");

        STRING.put(R.string.option_choose_folder, "Folder");
        STRING.put(R.string.option_choose_parentDirectory, "Parent Directory");
        STRING.put(R.string.option_fileSize, "File Size");

        // The trailing colon and space let a caller append a name directly. For example,
        // "Selected: " + "Trial A" gives "Selected: Trial A".
        STRING.put(R.string.selected_prefix, "Selected: ");

        // Reads Information, the same text as title_information further down, under a different id
        // name.
        STRING.put(R.string.title_activity_about, "Information");
        STRING.put(R.string.title_activity_help, "Help");
        STRING.put(R.string.btn_create,  "Create");
        // Shows only "Trials", while manage_trials_heading above reads "Manage Trials", so the
        // activity title and the heading are two distinct texts.
        STRING.put(R.string.title_activity_manage_trials, "Trials");
        STRING.put(R.string.title_activity_delete_trials, "Delete Trials");
        STRING.put(R.string.title_activity_csv_export_trials, "Export Trial CSV");
        // Same text as title_download_trials further down. The upload pair,
        // title_activity_upload_trials and title_upload_trials, also match each other.
        STRING.put(R.string.title_activity_download_trial, "Download Trials");


        STRING.put(R.string.title_activity_upload_trials, "Upload Trials");

        STRING.put(R.string.title_activity_csv_export_traits, "Export Trait CSV");
        STRING.put(R.string.title_activity_delete_traits, "Delete Traits");
        STRING.put(R.string.title_activity_edit_trait, "Edit Trait");
        STRING.put(R.string.title_activity_find_server, "Find Server");
        STRING.put(R.string.title_activity_manage_traits, "Traits");

        STRING.put(R.string.title_activity_trial_details, "Trial Details");
        STRING.put(R.string.title_activity_trial_scoring, "Scoring");
        STRING.put(R.string.title_activity_quick_tag_details, "Tag Detail");

        STRING.put(R.string.title_tab_help, "Help");
        STRING.put(R.string.title_tab_kdsmart, "KDSmart");
        STRING.put(R.string.title_tab_licences, "Licences");

        // Unlike selected_prefix, this prefix has no trailing separator. A caller joining it to a
        // folder name must supply its own space or colon; for example, "Current" + "Data" gives
        // "CurrentData".
        STRING.put(R.string.title_prefix_current_folder, "Current");
        STRING.put(R.string.title_delete, "Delete");

        STRING.put(R.string.title_error_import_trial_failed, "Import Trial Failed");
        STRING.put(R.string.title_error_import_traits_failed, "Import Traits Failed");
        STRING.put(R.string.title_error_import_tags_failed, "Import Tags Failed");

        STRING.put(R.string.title_export_to, "Export To");
        // This csv export id is shown as Tablet, so the Export To choices offer this word rather
        // than the file format.
        STRING.put(R.string.title_export_csv, "Tablet");
        STRING.put(R.string.title_export_kdxplore, "KDXplore");
        STRING.put(R.string.title_export_kddart, "KDDart");

        STRING.put(R.string.title_file_chooser,"File Chooser");

        STRING.put(R.string.title_import_from, "Import From");
        // The parenthesised extensions are only part of the label. Nothing in this table turns
        // them into a file filter.
        STRING.put(R.string.title_import_file, "File (csv,kdx)");
        STRING.put(R.string.title_import_csv, "CSV");
        STRING.put(R.string.title_import_kdxplore, "KDXplore");
        STRING.put(R.string.title_import_kddart, "KDDart");

        STRING.put(R.string.title_progress_and_results, "Progress and Results");
        STRING.put(R.string.title_score_trial, "Score Trial");
        STRING.put(R.string.title_trial_note, "Trial Note");

        STRING.put(R.string.title_upload_is_active,"Uploader is still active");

        STRING.put(R.string.title_download_trials,"Download Trials");
        STRING.put(R.string.title_upload_trials,"Upload Trials");
        STRING.put(R.string.title_upload_one_trial,"Upload Trial");

        // Ends with a colon and no trailing space, so any text placed after it needs its own
        // separator.
        STRING.put(R.string.title_activity_manage_traits_and_tags,"Manage:");

        STRING.put(R.string.title_activity_trait_details,"Trait Details");
        STRING.put(R.string.title_activity_tag_details,"Tag Details");

        STRING.put(R.string.title_select_trial_traits, "Select Trial Traits");
        STRING.put(R.string.title_activity_edit_traits,"Edit Traits");
        // Same text as title_activity_edit_traits just above. The menu item and the activity title
        // are fetched through different id names.
        STRING.put(R.string.title_menu_edit_traits,"Edit Traits");

        STRING.put(R.string.title_activity_settings,"Settings");
        STRING.put(R.string.title_tags_delete_activity,"Tags Delete");

        /*
         * PREFERENCES
         */

        STRING.put(R.string.pref_category_database,"Database");

        STRING.put(R.string.pref_title_device_name,"Device Name");
        // Preference descriptions are stored as separate entries from their titles, so each title
        // and description pair needs two lookups.
        STRING.put(R.string.pref_desc_device_name,"Names this Device for KDXchange");

        STRING.put(R.string.pref_title_operator_name,"Operator Name");
        STRING.put(R.string.pref_desc_operator_name,"Names the device operator for KDXchange");

        // Unlike most preference titles here, this one has no matching description entry in the
        // table.
        STRING.put(R.string.pref_title_choose_active_database,"Active Database");

        STRING.put(R.string.pref_title_reset_demo_database,"Reset Demo Database");
        STRING.put(R.string.pref_description_reset_demo_database,"Reinitialise database");

        STRING.put(R.string.pref_title_keep_kdx_addresses, "KDXchange Server addresses");
        STRING.put(R.string.pref_description_keep_kdx_addresses,"Retain between sessions");

        STRING.put(R.string.pref_title_show_first_importAsOption, "Dropdown List for CSV Headings");
        // The description of the dropdown setting whose title is just above; the two are paired
        // only by their id names.
        STRING.put(R.string.pref_description_show_first_importAsOption, "Always show top of list");

        STRING.put(R.string.pref_category_trait_scoring_options, "Trait Scoring Options");
        // Only the title text is stored here. The date format values offered by this setting are
        // not part of this table.
        STRING.put(R.string.pref_title_trait_date_format, "Display Format for Date Trait values");

        // Advises a lower bound of 10 for the pick-list setting whose title follows.
        STRING.put(R.string.pref_hint_max_choice_items, "Use at least 10");
        STRING.put(R.string.pref_title_max_choice_items, "Max Numeric Choices for Pick-List");

        STRING.put(R.string.pref_category_default_scoring_settings, "Default Trial Scoring Settings");

        STRING.put(R.string.pref_title_white_scoring_background, "Improve Visibility Outside");
        // The longest preference description in this group. It repeats the title's idea in full
        // rather than abbreviating it.
        STRING.put(R.string.pref_description_white_scoring_background, "Use a white background when scoring for improved visibility outside");

        STRING.put(R.string.pref_title_italics_for_protected_traits, "Italics for Protected Traits");
        STRING.put(R.string.pref_description_italics_for_protected_traits, "Italicise Trait Names if Protected");

        STRING.put(R.string.pref_title_elapsed_days_as_day_count, "Elapsed Days Display");
        STRING.put(R.string.pref_description_elapsed_days_as_day_count, "Display as number of days");

        STRING.put(R.string.pref_title_lock_scored_traits, "Lock Scored Traits");
        // The preference title carries the same "Lock Scored Traits" text as the action and
        // checkbox entries, while this description says what the setting prevents.
        STRING.put(R.string.pref_description_lock_scored_traits, "Prevent accidental value change for scored Traits");

        STRING.put(R.string.pref_title_left_handed_layout, "Left Handed Scoring");
        // The description ties left-handed mode to the start of scoring, while the title reads
        // Left Handed Scoring.
        STRING.put(R.string.pref_description_left_handed_layout, "Start in left-hand mode when scoring Traits");

        // Title and description carry identical text.
        STRING.put(R.string.collOrder_pref_title, "Default Collection Order");
        STRING.put(R.string.collOrder_pref_description, "Default Collection Order");
        STRING.put(R.string.collOrder_pref_key, "pref_list_visit_order");
        // Unlike its neighbours, these entries hold identifier-style text: a key, a constant-like
        // default and a resource name, not labels for the user. Anything that compares them does
        // so by exact text, so they are not for rewording or translating like the labels around
        // them.
        STRING.put(R.string.collOrder_pref_default_value, "LL_RIGHT_SERPENTINE");
        STRING.put(R.string.collOrder_pref_drawablesName, "collOrder_pref_drawables");


        // Prefixed with Default, which separates the preference title from the hdg_plots_per_group
        // heading near the top.
        STRING.put(R.string.pref_title_plots_per_group, "Default Plots per Group");
        STRING.put(R.string.pref_title_transition_type, "Next Trait Transition");

        /*
         * ACTIONS
         */

        STRING.put(R.string.action_title_import_trial,"Import Trial: Select CSV or KDX File");
        // The import titles share one pattern: an operation name, a colon, then an instruction.
        // Only the trial import accepts both CSV and KDX files, while the trait and tag imports
        // name CSV alone.
        STRING.put(R.string.action_title_import_trait, "Import Trait: Select CSV File");
        STRING.put(R.string.action_title_import_quick_tags, "Import Tags: Select CSV File");
        STRING.put(R.string.action_title_export_trial,"Export Trial: Select Output Folder");
        // The only export title in this group without a "Select Output Folder" instruction after a
        // colon.
        STRING.put(R.string.action_title_export_multiple_trials, "Export Multiple Trials");
        STRING.put(R.string.action_title_export_kdx_trial,"KDX Trial Export: Select Output Folder");
        STRING.put(R.string.action_title_export_kdx_trait, "KDX Trait Export: Select Output Folder");
        STRING.put(R.string.action_title_export_kdx_tag, "KDX Tag Export: Select Output Folder");

        STRING.put(R.string.trait_value_button_unset_value, "Clear");
        // A single question mark used as the missing-value button label, unlike the *missing* text
        // stored for trait_value_missing below.
        STRING.put(R.string.trait_value_button_missing_value, "?");
        // Reads NA, the same as trait_value_NA below, so the button label and the value text match
        // under different id names.
        STRING.put(R.string.trait_value_button_value_is_na, "NA");
        // Same check-mark glyph as btn_commit. The id is separate, so the two can diverge without
        // affecting each other.
        STRING.put(R.string.trait_value_button_set_value, "\u2713");
        // Same ballot X glyph as btn_cancel, under its own id name.
        STRING.put(R.string.trait_value_button_cancel, "\u2718");
        STRING.put(R.string.trait_value_button_other_day, "Other");

        STRING.put(R.string.no_plot_type, "-none-");
        STRING.put(R.string.trait_value_no_value,"-");
        // Hyphen-wrapped like the other placeholders. This text, the plain dash for no value and
        // *missing* are three distinct strings, so they can be told apart by exact text.
        STRING.put(R.string.trait_value_unset_value,"-not-scored-");
        STRING.put(R.string.trait_value_missing,"*missing*");
        STRING.put(R.string.trait_value_NA, "NA");
        // Pencil glyph (U+270E) as the label for changing an existing value.
        STRING.put(R.string.trait_value_button_change_value,"\u270e");

        STRING.put(R.string.trait_value_button_next_unscored, "Next Unscored");
        STRING.put(R.string.trait_value_message_value_already_set, "Value already set");

        // Prefix words without a colon or trailing space. A caller adds any separator, so
        // "DataType" + ": " + "Integer" gives "DataType: Integer".
        STRING.put(R.string.message_trait_datatype_prefix, "DataType");
        STRING.put(R.string.message_trait_validation_prefix, "Validation");
        STRING.put(R.string.message_trait_instance_description, "Trait Instance Description");

        STRING.put(R.string.test_validate_you_cancelled,"You Cancelled");
        // The trailing space lets a value follow directly. For example, "Value is " + "42" gives
        // "Value is 42".
        STRING.put(R.string.test_validate_msg_prefix_value_is,"Value is ");
        // The id name mentions a colon, but the text has none, so any colon shown after "Traits"
        // comes from the caller.
        STRING.put(R.string.prefix_traits_before_colon,"Traits");
        STRING.put(R.string.message_no_note, "-no note-");

        // The id says plant, but the text says specimen. With its trailing colon and space,
        // appending "7" gives "Missing specimen for specimenNumber: 7".
        STRING.put(R.string.warning_missing_plant_for_plantnumber_colon,"Missing specimen for specimenNumber: ");

        STRING.put(R.string.action_plot_choose_traits,"Choose Trait");
        STRING.put(R.string.action_plot_plant_add_specimen,"Add Specimen");
        STRING.put(R.string.action_edit_specimen_note,"Edit Note");

        STRING.put(R.string.dlg_message_confirm_are_you_sure, "Are you sure?");
        STRING.put(R.string.dlg_title_change_specimen_state, "Change Specimen State");

        STRING.put(R.string.msg_touch_button_for_cell,"Touch button for location required");

        STRING.put(R.string.msg_already_at_first_plot, "Already at first plot");
        // The four boundary messages pair first and last with plot and group. Each is a complete
        // sentence with no placeholder.
        STRING.put(R.string.msg_already_at_last_plot, "Already at last plot");
        STRING.put(R.string.msg_already_at_first_group, "Already at first group");
        STRING.put(R.string.msg_already_at_last_group, "Already at last group");


		/*
		 *  AutoAdvance
		 */

        STRING.put(R.string.plot_change_title_next_sample_not_in_adjacent_plot,"Next Sample is not in adjacent Plot");
        STRING.put(R.string.plot_change_title_prev_sample_not_in_adjacent_plot,"Previous Sample is not in adjacent Plot");
        // The trailing space lets a location follow. For example, "You should be at " + "Plot 12"
        // gives "You should be at Plot 12".
        STRING.put(R.string.plot_change_prefix_you_should_be_at,"You should be at ");

		/*
		 *  PlotChange
		 */
        STRING.put(R.string.plot_change_title_plot_skipped,"Plot skipped");
        STRING.put(R.string.pref_plot_change_title_confirm_plot_skipped,"Confirm when Plot is Skipped");
        // Describes both states of the checkbox in one text: checked means confirm, unchecked
        // means a brief message.
        STRING.put(R.string.pref_plot_change_summary,"Check to confirm Location, Un-check for a brief message");

        // The id says gps, but the title says Location. The action_gps_toggle entry further down
        // does say GPS.
        STRING.put(R.string.pref_use_gps_location_for_scoring,"Use Location for Scoring");
        STRING.put(R.string.pref_use_gps,"Check to use Location for scoring");


        // Location Menu
        STRING.put(R.string.menu_pref_confirm_when_plot_skipped,"Confirm when Plot Skipped");

        // The trailing space lets a name follow directly, so "Picture for " + "Plot 3" gives
        // "Picture for Plot 3".
        STRING.put(R.string.message_prefix_picture_for,"Picture for ");

        STRING.put(R.string.title_quick_tags_label,"Label");
        STRING.put(R.string.title_quick_tags_description,"Description");

        STRING.put(R.string.hdg_trait_details_validation_button,"Test Validation");
        // Spelled Datatype here but Data Type under hdg_edit_trait_datatype further down, so the
        // two headings differ in text.
        STRING.put(R.string.hdg_trait_details_datatype,"Datatype");
        STRING.put(R.string.hdg_trait_details_description,"Description");
        STRING.put(R.string.hdg_trait_details_trait_name,"Trait Name");
        STRING.put(R.string.hdg_trait_details_trait_alias,"Alias");

        // Scoring Date
        STRING.put(R.string.choice_elapsed_days_3d_before_today,"-3d");
        // The seven day choices run symmetrically around Today, from -3d to +3d. Each is only a
        // label, and nothing in this table turns one into a day offset.
        STRING.put(R.string.choice_elapsed_days_2d_before_today,"-2d");
        STRING.put(R.string.choice_elapsed_days_1d_before_today,"-1d");
        STRING.put(R.string.choice_elapsed_days_today,"Today");
        STRING.put(R.string.choice_elapsed_days_1d_after_today,"+1d");
        STRING.put(R.string.choice_elapsed_days_2d_after_today,"+2d");
        STRING.put(R.string.choice_elapsed_days_3d_after_today,"+3d");


        STRING.put(R.string.title_add_quick_tag,"Add Tag");
        STRING.put(R.string.title_edit_quick_tag,"Edit Tag");

        STRING.put(R.string.menu_trait_instance_add,"Add Instance");
        STRING.put(R.string.menu_trait_instance_move_up,"Move Up");
        STRING.put(R.string.menu_trait_instance_move_down,"Move Down");
        // Same text as menu_trait_instance_chooser_add_trait further down, under a different id
        // name.
        STRING.put(R.string.title_add_traits,"Add Traits");

        STRING.put(R.string.dlg_title_add_attachment,"Add Attachment");

        STRING.put(R.string.dlg_message_no_camera_or_mic,"No Camera or Microphone");

        STRING.put(R.string.btn_audio,"Audio");
        STRING.put(R.string.btn_photo,"Photo");

        // Unlike the check mark used for commit, the save button for a tag carries a word.
        STRING.put(R.string.btn_text_save_tag, "Save");

        STRING.put(R.string.msg_nothing_selected,"Nothing Selected");

        STRING.put(R.string.title_please_confirm_trial_deletion,"Please Confirm Trial Deletion");
        // The leading space lets the text be appended directly to a name. For example, "Height" +
        // this gives "Height used by:".
        STRING.put(R.string.msg_trait_is_used_by_trial, " used by:");

        // Menu
        STRING.put(R.string.action_help, "Help");

        // There is no trailing space after the colon. For example, "Traits For:" + "Trial A" gives
        // "Traits For:Trial A" unless the caller adds a space.
        STRING.put(R.string.prefix_traits_for_trial_name, "Traits For:");

        // Same text as hint_enter_description further down, under a different id name.
        STRING.put(R.string.hint_add_edit_tag_description,"Enter Description");
        STRING.put(R.string.hint_add_edit_tag_label,"Enter Label for new Tag");

        STRING.put(R.string.btn_add_edit_tag_use,"Use");
        STRING.put(R.string.hdg_add_edit_tag_label,"Label");
        STRING.put(R.string.hdg_add_edit_tag_desciption,"Description");

        // The toolbar label is abbreviated. The two messages below give the full name, and each
        // holds a \n, so each message is two lines.
        STRING.put(R.string.action_toggle_auto_advance, "Auto Adv");
        STRING.put(R.string.auto_advance_on, "Auto Advance is ON\nTouch again to turn it OFF");
        // The mirror of auto_advance_on with ON and OFF swapped. A caller picks one of the two ids
        // according to the current state.
        STRING.put(R.string.auto_advance_off, "Auto Advance is OFF\nTouch again to turn it ON");

        STRING.put(R.string.btn_goto_plot,"Go");
        STRING.put(R.string.title_export_all_traits, "Export All Traits");

        STRING.put(R.string.title_please_confirm_trait_export, "Please Confirm Trait Export");

        STRING.put(R.string.title_export_all_tags, "Export All Tags");
        STRING.put(R.string.title_please_confirm_tag_export, "Please Confirm Tag Export");

        // Same text as action_configure further down.
        STRING.put(R.string.title_activity_scoring_setup, "Configure");

        STRING.put(R.string.title_section_scoring_options, "Options");
        STRING.put(R.string.title_section_trait_instance, "Trait/Instance");
        STRING.put(R.string.msg_swipe_to_trait_instance, "Swipe to Trait/Instance");

        STRING.put(R.string.action_select_none,"Select None");
        STRING.put(R.string.action_select_all,"Select All");

        STRING.put(R.string.scoring_setup_hint_choose_trait_instances, "Also choose Trait Instances");

        // The short button text "Jump to" and the action "Jump to Plot" are separate entries, so
        // the button does not name the target.
        STRING.put(R.string.btn_confirm_jump_to_plot, "Jump to");
        STRING.put(R.string.action_jump_to_plot,"Jump to Plot");


        STRING.put(R.string.action_orient_to_ground,"Orient to Ground");
        STRING.put(R.string.action_set_multiple_plot_values,"Set Multiple");
        STRING.put(R.string.action_configure,"Configure");

        STRING.put(R.string.title_select_plot,"Select Plot");
        STRING.put(R.string.title_select_active_traits,"Select Active Traits");

        STRING.put(R.string.scoring_tag_row_no_tags, "No Tags");
        // Formatter-style positional placeholder. For example, formatting with "Scoring" gives
        // "Help for Scoring".
        STRING.put(R.string.format_title_help, "Help for %1$s");
        // The trailing space lets a name follow, so "Select Tags: " + "Trial A" gives "Select
        // Tags: Trial A".
        STRING.put(R.string.title_select_tags_prefix,"Select Tags: ");

        STRING.put(R.string.title_cbox_lock_scored_traits, "Lock Scored Traits");
        // The checkbox reads "Improved Outside Visibility", while the preference title reads
        // "Improve Visibility Outside", so matching on either text finds only its own entry.
        STRING.put(R.string.title_cbox_white_background, "Improved Outside Visibility");

        STRING.put(R.string.hint_enter_new_label,"Enter New Label");
        STRING.put(R.string.hdg_tag_label,"Tag Label");

        STRING.put(R.string.hdg_trait_validation_type,"Trait Validation Type");

        STRING.put(R.string.hdg_edit_trait_trait_name,"Trait Name");
        STRING.put(R.string.hdg_edit_trait_alias,"Alias");
        STRING.put(R.string.hdg_edit_trait_description,"Description");
        STRING.put(R.string.hdg_edit_trait_unit,"Unit");
        STRING.put(R.string.hdg_edit_trait_datatype,"Data Type");

        STRING.put(R.string.title_preparing_ellipsis, "Preparing \u2026");
        // The trailing space lets a name follow. For example, "Attachments for " + "Plot 3" gives
        // "Attachments for Plot 3".
        STRING.put(R.string.prefix_attachments_for, "Attachments for ");

        STRING.put(R.string.title_no_plot_here, "No Plot at that Location");

        // The four range-check messages name no limits or values. A message that shows the actual
        // minimum or maximum has to add that text itself.
        STRING.put(R.string.range_check_value_below_minimum,"Value below minimum");
        STRING.put(R.string.range_check_value_above_maximum,"Value above maximum");
        STRING.put(R.string.range_check_value_too_many_decimals,"Too many decimals");
        STRING.put(R.string.range_check_value_invalid_number,"Invalid number");
        STRING.put(R.string.title_notification_direction_change,"Walk Section Changed");

        STRING.put(R.string.import_as_trial_planting_date,"Trial Planting Date");
        STRING.put(R.string.import_as_trial_name,"Trial Name");
        // This acronym id reads Trial Alias in the import-as list, which differs from the
        // Abbreviation heading used elsewhere.
        STRING.put(R.string.import_as_trial_acronym,"Trial Alias");
        STRING.put(R.string.import_as_trial_x_column_name,"Trial Column Name");
        STRING.put(R.string.import_as_trial_y_row_name,"Trial Row Name");
        // The cell id is presented as Trial Plot Name.
        STRING.put(R.string.import_as_trial_cell_name ,"Trial Plot Name");
        STRING.put(R.string.import_as_trial_database_id ,"Trial Database Id");
        STRING.put(R.string.import_as_trial_attribute ,"Trial Attribute");

        // Import-as choices offered for each CSV column heading. The asterisk prefixes are part of
        // the shown label text.
        STRING.put(R.string.import_as_plot_id ,"* Plot Id");
        // One asterisk marks Plot Id and two mark the column and row pair. The marks are literal
        // characters, so any code matching these labels must include them.
        STRING.put(R.string.import_as_plot_x_column ,"** Plot Column (X)");
        STRING.put(R.string.import_as_plot_y_row ,"** Plot Row (Y)");
        STRING.put(R.string.import_as_plot_note,"Plot Note");
        STRING.put(R.string.import_as_plot_type,"Plot Type");
        STRING.put(R.string.import_as_plot_barcode,"Plot Barcode");
        STRING.put(R.string.import_as_plot_database_id ,"Plot Database Id");
        // The comments id is shown as Plot Tags, which matches the comment-to-Tag wording of
        // btn_add_new_comment.
        STRING.put(R.string.import_as_plot_comments,"Plot Tags");
        STRING.put(R.string.import_as_plot_attribute ,"Plot Attribute");

        STRING.put(R.string.import_as_trait_for_plot,"Trait for Plot");
        STRING.put(R.string.import_as_trait_for_specimen,"Trait for Specimen");
        STRING.put(R.string.import_as_trait,"Trait");
        STRING.put(R.string.import_as_do_not_import,"Don't Import");
        // A single-word label, unlike the other import-as choices, which each name something to
        // import or skip.
        STRING.put(R.string.import_as_required,"Required");

        STRING.put(R.string.import_as_specimen_count,"Specimen Count");
        STRING.put(R.string.import_as_trait_database_id,"Trait Database Id");
        STRING.put(R.string.import_as_trait_level,"Trait Level");
        STRING.put(R.string.import_as_trait_barcode,"Trait Barcode");
        STRING.put(R.string.import_as_tag_database_id,"Tag Database Id");
        STRING.put(R.string.import_as_specimen_note,"Specimen Note");

        // A heading for the two choices below. The long and short ids of each choice hold
        // identical text, so switching between them changes nothing visible.
        STRING.put(R.string.msg_before_rb_import_specimen_traits,"Specimen Traits:");
        STRING.put(R.string.rb_import_specimen_traits_from_trait_for_specimen,"from 'Trait for Specimen'");
        STRING.put(R.string.rb_import_specimen_traits_after_specimen_count,"after 'Specimen Count'");
        STRING.put(R.string.rb_short_from_trait_for_specimen,"from 'Trait for Specimen'");
        STRING.put(R.string.rb_short_after_specimen_count,"after 'Specimen Count'");

        // Starts with a lowercase letter, so it reads as a continuation rather than a standalone
        // sentence.
        STRING.put(R.string.help_text_for_csv_import,"choose 'Import As' for each CSV column. Use the Help menu if required");

        STRING.put(R.string.title_activity_kdxchange,"KDXchange");
        STRING.put(R.string.title_activity_csv_import,"Import Trial CSV");
        // The id name says ok, but the button text is Import.
        STRING.put(R.string.btn_ok_import,"Import");

        STRING.put(R.string.plot_ident_option_no_identifiers,"No Identifiers Available");
        STRING.put(R.string.plot_ident_option_plot_id,"Plot Id");
        // The label order gives the order of the identifiers: X/Y is column then row, and Y/X is
        // row then column. The Plot Id variants below follow the same reading.
        STRING.put(R.string.plot_ident_option_x_then_y,"X/Y");
        STRING.put(R.string.plot_ident_option_y_then_x,"Y/X");
        STRING.put(R.string.plot_ident_option_plot_id_then_y,"Plot Id/Y");
        STRING.put(R.string.plot_ident_option_plot_id_then_yx,"Plot Id/Y/X");
        STRING.put(R.string.plot_ident_option_plot_id_then_xy,"Plot Id/X/Y");
        STRING.put(R.string.plot_ident_option_plot_id_then_x,"Plot Id/X");
        // Block/X/Y is the only option here that names Block; it puts a block identifier before
        // the X/Y pair.
        STRING.put(R.string.plot_ident_option_block_bxy,"Block/X/Y");

        // The id names say top and bottom, while the texts say Upper and Lower, with a hyphen
        // before the side.
        STRING.put(R.string.trial_layout_origin_top_left,"Upper-Left");
        STRING.put(R.string.trial_layout_origin_bottom_left,"Lower-Left");
        STRING.put(R.string.trial_layout_origin_top_right,"Upper-Right");
        STRING.put(R.string.trial_layout_origin_bottom_right,"Lower-Right");

        // There is no trailing space, so "Origin:" + "Upper-Left" gives "Origin:Upper-Left" unless
        // the caller adds one.
        STRING.put(R.string.prefix_origin_colon,"Origin:");

        STRING.put(R.string.trial_layout_orientation_horizontal,"Horizontal");
        STRING.put(R.string.trial_layout_orientation_vertical,"Vertical");

        STRING.put(R.string.trial_layout_traversal_one_way,"One-Way");
        // The two-way traversal is shown to users as "Serpentine"; the one-way option keeps its
        // own name.
        STRING.put(R.string.trial_layout_traversal_two_way,"Serpentine");

        STRING.put(R.string.trial_layout,"Trial Layout");

        STRING.put(R.string.msg_trial_has_no_plot_attributes,"Trial has No Plot Attributes");

        STRING.put(R.string.title_select_traits_for_new_specimen,"Select Traits for New Specimen");

        STRING.put(R.string.trait_unit_header,"Trait Unit");

        STRING.put(R.string.screen_orientation_direction,"Select Field Origin and Direction");
        // The two hints state different bounds: run length must be at least 1, while an origin
        // plot id of 0 is allowed. The messages further down repeat the same bounds, but nothing
        // in this table enforces them.
        STRING.put(R.string.hint_enter_run_length,"n > 0");
        STRING.put(R.string.hint_origin_plot_id,"n >= 0");
        STRING.put(R.string.prompt_run_length,"Run Length:");
        STRING.put(R.string.prompt_origin_plot_id,"Origin Plot Id:");
        STRING.put(R.string.prompt_traversal,"Traversal:");
        STRING.put(R.string.prompt_origin_and_direction,"Origin & Direction");
        STRING.put(R.string.prompt_origin,"Origin");

        STRING.put(R.string.title_invalid_value,"Invalid Value");
        STRING.put(R.string.msg_run_length_must_be_positive,"Run Length must > 0");
        // Uses >= like hint_origin_plot_id, so a value of 0 fits the stated rule, while a run
        // length of 0 does not.
        STRING.put(R.string.msg_origin_plot_id_must_be_positive,"Origin Plot Id must >= 0");


        STRING.put(R.string.msg_elapsed_days_no_limit,"No Limit");

        STRING.put(R.string.title_information,"Information");
        // The trailing ": " lets a count or summary follow, so appending "12 plots" gives "Trial
        // CSV import complete: 12 plots".
        STRING.put(R.string.import_trial_csv_completed_colon,"Trial CSV import complete: ");
        STRING.put(R.string.import_trial_sample_counts_colon,"Sample Measurement Counts: ");

        STRING.put(R.string.title_activity_export_trial,"Export Trial");
        // The four export choices differ in scope: plot scores only, plot and specimen scores,
        // full data in a zip, and full data for another tool.
        STRING.put(R.string.export_csv_for_plots_only,"Only Scores: Plots (CSV)");
        STRING.put(R.string.export_csv_for_plots_and_specimens,"Only Scores:  Plots & Specimens (CSV)");
        STRING.put(R.string.export_csv_for_full_data_in_zip,"Full Data in Zip");
        STRING.put(R.string.export_for_kdxplore,"Full Data for KDXplore");

        STRING.put(R.string.pref_title_name_for_plot,"Name for Plot");
        // Each description puts the default name in single quotes, so the quote marks are part of
        // the displayed text.
        STRING.put(R.string.pref_desc_name_for_plot,"Default Name for 'Plot'");
        STRING.put(R.string.pref_title_name_for_column_x,"Name for X coordinate");
        STRING.put(R.string.pref_desc_name_for_column_x,"Default Name for 'Column (X)'");
        STRING.put(R.string.pref_title_name_for_row_y,"Name for Y coordinate");
        STRING.put(R.string.pref_desc_name_for_row_y,"Default Name for 'Row (Y)'");

        STRING.put(R.string.pref_title_plotattr_heading_text_size,"Plot Info Heading Size");
        STRING.put(R.string.pref_title_plotattr_value_text_size,"Plot Info Text Size");

        // The default, key and drawables name of the organism-type setting follow the same pattern
        // as the collection-order entries. They are identifier-style text, not labels, and the
        // display names come from the organism_type_* entries below.
        STRING.put(R.string.orgtype_pref_default_value,"GENERIC");
        STRING.put(R.string.orgtype_pref_key,"pref_organism_type");
        // The title and description of the organism-type setting; the five type names follow, with
        // DNA kept in capitals.
        STRING.put(R.string.pref_title_organism_type,"Organism Type");
        STRING.put(R.string.pref_desc_organism_type,"Select an Organism Type");
        STRING.put(R.string.organism_type_generic,"Generic");
        STRING.put(R.string.organism_type_plant,"Plant");
        STRING.put(R.string.organism_type_maize,"Maize");
        STRING.put(R.string.organism_type_wheat,"Wheat");
        STRING.put(R.string.organism_type_dna,"DNA");
        STRING.put(R.string.orgtype_pref_drawablesName,"orgtype_pref_drawables");

        STRING.put(R.string.pref_category_other_settings, "Other Settings");
        STRING.put(R.string.pref_title_lockdown_passcode,"Enter Passcode for Lockdown Mode");
        // The setting's title asks for a passcode, while this entry is the shorter action text for
        // setting it.
        STRING.put(R.string.pref_set_lockdown_passcode,"Set Passcode");

        STRING.put(R.string.btn_activate_lockdown,"Activate Lockdown");

        // Same text as title_add_traits above, so the menu item and the title read alike.
        STRING.put(R.string.menu_trait_instance_chooser_add_trait,"Add Traits");
        STRING.put(R.string.menu_trait_instance_chooser_change_order,"Change Order");
        STRING.put(R.string.hint_enter_trait_name,"Enter Trait Name");
        STRING.put(R.string.hint_enter_description,"Enter Description");
        STRING.put(R.string.hint_enter_unit_name,"Enter Unit Name");
        STRING.put(R.string.hint_trait_alias,"-no alias defined-");
        STRING.put(R.string.hint_enter_trait_alias,"Enter Alias");

        STRING.put(R.string.kdxchange_started,"Kdxchange Server Started");
        STRING.put(R.string.kdxchange_stopped,"Kdxchange Server Stopped");

        STRING.put(R.string.value_out_of_range,"Value out of range");

        STRING.put(R.string.selected_trait_value,"Current Value");
        STRING.put(R.string.page_title_plot_attributes,"Plot Attributes");
        STRING.put(R.string.page_title_trait_value,"Trait Value");

        // The ellipsis follows a space, and the text names no object. The device titles that
        // follow supply the specific items.
        STRING.put(R.string.title_activity_devices,"Manage \u2026");
        STRING.put(R.string.zoom_in_to_view_changes,"Zoom in to see details");
        STRING.put(R.string.dev_title_scanners,"Scanners");
        STRING.put(R.string.dev_title_scales,"Scales");
        STRING.put(R.string.dev_title_database,"Database");
        STRING.put(R.string.dev_title_bluetooth,"Bluetooth");

        STRING.put(R.string.title_change_trait_order,"Change Trait Order");
        STRING.put(R.string.reorder_traits_help,"Drag Traits to the desired order");

        STRING.put(R.string.use_kdxchange,"Use KDXchange");

        // Unlike the Preparing and Manage entries, the ellipsis comes straight after the word with
        // no space.
        STRING.put(R.string.transitions_menu_title,"Show Change\u2026");

        STRING.put(R.string.title_stop_scoring,"Stop Scoring?");
        STRING.put(R.string.title_exit_trait_manager,"Exit Traits?");
        // A short empty-state message, distinct from msg_no_traits_chosen further down.
        STRING.put(R.string.msg_no_traits,"No Traits");

        STRING.put(R.string.action_show_edays_as_count, "Elapsed Days as Count");

        STRING.put(R.string.title_trial_abbreviation,"Trial Abbreviation");
        STRING.put(R.string.title_trial_planting_date,"Trial Planting Date");
        STRING.put(R.string.msg_only_changing_tags,"Only changing Tags");

        // The trailing space lets a date follow. For example, appending "2 May" gives "Can't score
        // before planting: 2 May".
        STRING.put(R.string.prefix_cant_score_before_planting,"Can't score before planting: ");
        STRING.put(R.string.title_cannot_score_trial,"Cannot Score Trial");

        // The three headings here pair with the three empty-state messages below, one message per
        // heading, in the same order.
        STRING.put(R.string.hdg_trial_attributes,"Trial Attributes");
        STRING.put(R.string.hdg_plot_types,"Plot Types");
        STRING.put(R.string.hdg_plot_attributes,"Plot Attributes");

        STRING.put(R.string.msg_no_trial_attributes,"No Trial Attributes");
        STRING.put(R.string.msg_no_plot_types,"No Plot Types");
        STRING.put(R.string.msg_no_plot_attributes,"No Plot Attributes");

        STRING.put(R.string.msg_not_valid_for_CALC, "Not valid for use in CALC");

        // -1 is what InputStream.read returns at end of stream. This entry sits next to the
        // Barcode Connection labels, but it is worded as a low-level message rather than a
        // user-facing title.
        STRING.put(R.string.bluetooth_connection_lost_error_message,"bt socket closed, read return: -1");
        // The three Barcode Connection texts differ only in the last word: Lost, Closed and Error.
        STRING.put(R.string.bluetooth_connection_lost,"Barcode Connection Lost");
        STRING.put(R.string.bluetooth_connection_closed,"Barcode Connection Closed");
        STRING.put(R.string.bluetooth_connection_error,"Barcode Connection Error");

        STRING.put(R.string.help_select_trait_for_values,"Select a Trait to see values");
        STRING.put(R.string.help_select_attribute_for_values,"Select an Attribute to see values");

        STRING.put(R.string.help_no_matching_values, "No matching values");

        STRING.put(R.string.find_plot_hdg_trait_value, "Trait Value");
        STRING.put(R.string.find_plot_hdg_attribute_value, "Attribute Value");
        // The ids say samples, but the texts say Traits.
        STRING.put(R.string.find_plot_title_active_samples, "Active Traits");
        STRING.put(R.string.find_plot_title_inactive_samples, "Inactive Traits");

        STRING.put(R.string.sort_state_value_ascending, "Value Ascending");
        STRING.put(R.string.sort_state_value_descending, "Value Descending");
        STRING.put(R.string.sort_state_count_ascending, "Count Ascending");
        STRING.put(R.string.sort_state_count_descending, "Count Descending");

        // Bare words with no leading space, so a caller joining them to a column name supplies the
        // gap. For example, "Name" + " " + "Ascending" gives "Name Ascending".
        STRING.put(R.string.suffix_ascending, "Ascending");
        STRING.put(R.string.suffix_descending, "Descending");

        STRING.put(R.string.keyname_plot_attribute,"Plot Attribute");
        STRING.put(R.string.keyname_trait_name,"Trait Name");

        STRING.put(R.string.plot_info_config_heading_size,"Heading Size");
        STRING.put(R.string.plot_info_config_value_size,"Value Size");
        STRING.put(R.string.plot_info_config_example_name,"Attribute or Trait Name");
        STRING.put(R.string.plot_info_config_example_value,"Value of Attribute or Trait");
        // Only this option's id name is marked as a suffix, and its text has no leading space, so
        // a caller must add the separator before it.
        STRING.put(R.string.plot_info_config_option_attributes_suffix,"Attributes");
        STRING.put(R.string.plot_info_config_option_traits_active,"Traits");
        STRING.put(R.string.plot_info_config_option_traits_inactive,"Traits (Inactive)");

        STRING.put(R.string.action_change_orientation,"Change Screen Orientation");

        STRING.put(R.string.progress_title_waiting_for_network,"Waiting for network");
        STRING.put(R.string.progress_title_searching_for_kdxchange,"Searching for KDXchange \u2026");
        STRING.put(R.string.progress_msg_cancel_to_stop,"Cancel when you wish to stop searching");
        // Gives another way to cancel besides the Cancel instruction above.
        STRING.put(R.string.progress_msg_use_back_to_cancel,"Use Back button to Cancel");

        STRING.put(R.string.sort_menu_title,"Sort \u2026");
        STRING.put(R.string.sort_label_ascending,"Label Ascending");
        STRING.put(R.string.sort_label_descending,"Label Descending");
        STRING.put(R.string.sort_description_ascending,"Description Ascending");
        STRING.put(R.string.sort_description_descending,"Description Descending");

        // Each sort criterion has an ascending entry followed by a descending entry, and all are
        // complete labels, unlike the bare suffixes above.
        STRING.put(R.string.sort_name_ascending ,"Name Ascending");
        STRING.put(R.string.sort_name_descending,"Name Descending");
        STRING.put(R.string.sort_datatype_ascending,"Datatype Ascending");
        STRING.put(R.string.sort_datatype_descending,"Datatype Descending");
        STRING.put(R.string.sort_abbrev_ascending,"Abbreviation Ascending");
        STRING.put(R.string.sort_abbrev_descending,"Abbreviation Descending");
        STRING.put(R.string.sort_level_ascending,"Level Ascending");
        STRING.put(R.string.sort_level_descending,"Level Descending");

        STRING.put(R.string.msg_title_import_trial,"Import Trial");

        // The hash mark in "Instance#s" is literal text.
        STRING.put(R.string.hdg_instance_numbers, "Instance#s");
        STRING.put(R.string.desc_tns_no_instances, "Trait");
        STRING.put(R.string.desc_tns_colon_number, "Trait:123");
        // The brief variants hold only the suffix, so the word Trait plus a brief variant gives
        // the full example: "Trait" + ":123" gives "Trait:123", and "Trait" + "__123" gives
        // "Trait__123".
        STRING.put(R.string.desc_tns_colon_number_brief, ":123");
        STRING.put(R.string.desc_tns_2underbar_number, "Trait__123");
        STRING.put(R.string.desc_tns_2underbar_number_brief, "__123");

        STRING.put(R.string.hdg_path_of_import_file, "Path of import file");
        STRING.put(R.string.hdg_specimens, "Specimens");

        STRING.put(R.string.prompt_enter_text, "Enter text");
        STRING.put(R.string.prompt_enter_a_number, "Enter a number");
        STRING.put(R.string.prompt_enter_decimal_value, "Enter a decimal value");
        STRING.put(R.string.prompt_enter_integer_value, "Enter an integer value");

        // Starts in lowercase, so it reads as a fragment rather than a standalone sentence.
        STRING.put(R.string.msg_too_many_digits, "too many digits");

        // The trailing colon and space let a server name or address follow directly.
        STRING.put(R.string.title_connect_to_kdx,"Connect to KDXchange: ");
        STRING.put(R.string.msg_server_not_on_network, "That server is not on your current wireless network.");
        STRING.put(R.string.btn_explain, "Explain");
        STRING.put(R.string.btn_connect_anyway, "Connect Anyway");
        // The title over the text that the Explain button leads to; the message above states the
        // condition.
        STRING.put(R.string.title_why_may_not_work, "Why this may not work");

        STRING.put(R.string.title_aadv_init_error, "Auto-Advance Initialisation Error");
        STRING.put(R.string.errmsg_no_plotvisitlist, "No PlotVisitList");
        // The two error messages name an internal value the scoring state lacked. The
        // unexpected-internal-state title below is generic and is not tied to either one.
        STRING.put(R.string.errmsg_no_current_plot, "No Current Plot");
        // The placeholders are numbered, so callers must pass the instance number first and the
        // trait name second.
        STRING.put(R.string.msgfmt_no_sample_for_instance_of_trait, "No sample for instance {0,number,integer} of Trait '{1}'");

        STRING.put(R.string.errtitle_unexpected_internal_state, "Unexpected Internal State");
        // The camel-case name inside the text is literal, so the message shows that identifier as
        // written.
        STRING.put(R.string.errmsg_missing_sampleBeingScored, "missing sampleBeingScored");

        // The plain-text counterpart of the HTML entry that follows, which explains how to
        // proceed.
        STRING.put(R.string.msg_no_more_unscored, "No more unscored Traits from your current position");
        // The two literals are joined at compile time into one string. The leading <HTML> tag,
        // <BR> and <i> only take effect where the text is rendered as HTML; elsewhere the tags
        // show as literal text.
        STRING.put(R.string.html_no_more_unscored_how_to_proceed, "<HTML>Use back button to return to previous Sample<BR>"
                +"or the <i>Up</i> icon in top-left to exit");

        STRING.put(R.string.title_enter_kdx_ipaddr, "Add KDXchange Server");

        STRING.put(R.string.prompt_kdxchange_address, "IP Address:");
        // Separate prompts for the address and the port, so the two values are entered and shown
        // apart.
        STRING.put(R.string.prompt_kdxchange_port, "Port:");

        STRING.put(R.string.msgtitle_unable_to_add_specimen, "Unable to Add Specimen");

        STRING.put(R.string.msg_no_traits_chosen,"No Traits chosen");
        STRING.put(R.string.title_unable_to_add_trait, "Unable to Add Traits");
        STRING.put(R.string.msg_all_traits_already_added, "You already have all of the Traits in this Trial");

        // There is no trailing space after the colon. For example, "Database Error:" + "locked"
        // gives "Database Error:locked".
        STRING.put(R.string.prefix_database_error,"Database Error:");

        STRING.put(R.string.pref_title_kdxchange_auto_connect,"KDXchange Auto Connect");
        // The description states the rule in words: connect automatically only when exactly one
        // stored server address matches the current network.
        STRING.put(R.string.pref_description_kdxchange_auto_connect,"If only 1 KDXchange Server address matches the WiFi network just connect");

        // This action says GPS, while the preference entries say Location.
        STRING.put(R.string.action_gps_toggle,"Use GPS");
        STRING.put(R.string.title_choose_gps_provider,"Choose one GPS Accuracy");
        STRING.put(R.string.title_location_service_disabled,"Location Service not enabled");
        STRING.put(R.string.msg_switch_on_location,"Switch Location on to use this Service");
        STRING.put(R.string.msg_switch_on_location_and_network,"Switch Location and Network on to use this Service");
        // A button text that pairs with the two location messages above.
        STRING.put(R.string.btn_switch_on,"Switch on");

        STRING.put(R.string.title_inactive_trait,"Inactive Trait");
        STRING.put(R.string.question_do_you_want_to_change,"Do you want to change the value?");

        STRING.put(R.string.pref_title_allow_inactive_trait_edit,"Allow Inactive Trait Editing");
        // The description explains the checkbox, while the title names the setting.
        STRING.put(R.string.pref_desc_allow_inactive_trait_edit,"Check to allow changing values of Inactive Traits");

        // There is no trailing space after the colon, so any list of failures is joined on by the
        // caller.
        STRING.put(R.string.msg_prefix_some_trial_exports_failed,"Some Trial Exports Failed:");
        STRING.put(R.string.title_do_you_want_to_retry,"Do you want to retry?");

        // Last entry; the static block ends after it.
        STRING.put(R.string.btn_unscore_all_samples, "Un-score All Samples");

    }; // end static block

}
