/*
 * Holds fixed integer ids for string resources, so code can pass a name such as app_name to a
 * resource lookup instead of a bare number. Every member is a public static final int set from a
 * literal, which makes each one a compile-time constant. The Java compiler copies such constants
 * into every class that reads them, so after a value here changes, callers see the new value only
 * once they are recompiled. The class has no methods and no state beyond these constants.
 */
package app.ui;

import androidx.annotation.StringRes;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly;
 * callers read the fields through the class name.
 */
public abstract class ResourceIds
{
    // Strings
    @StringRes
    public static final int app_name = 2131820643;

    public static final int search_menu_title = 2131820816;
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * Values here are not contiguous with the block above. The previous group ends at 2131820570
     * and this one starts at 2131820660, so a new id cannot be worked out by adding one to a
     * neighbour.
     */
    public static final int call_notification_answer_action = 2131820660;
    public static final int call_notification_answer_video_action = 2131820661;
    public static final int call_notification_decline_action = 2131820662;
    public static final int call_notification_hang_up_action = 2131820663;
    public static final int call_notification_incoming_text = 2131820664;
    public static final int call_notification_ongoing_text = 2131820665;
    public static final int call_notification_screening_text = 2131820666;
    public static final int common_google_play_services_enable_button = 2131820667;
    public static final int common_google_play_services_enable_text = 2131820668;
    public static final int common_google_play_services_enable_title = 2131820669;
    public static final int common_google_play_services_install_button = 2131820670;
    public static final int common_google_play_services_install_text = 2131820671;
    public static final int common_google_play_services_install_title = 2131820672;
    public static final int common_google_play_services_notification_channel_name = 2131820673;
    public static final int common_google_play_services_notification_ticker = 2131820674;
    public static final int common_google_play_services_unknown_issue = 2131820675;
    public static final int common_google_play_services_unsupported_text = 2131820676;
    public static final int common_google_play_services_update_button = 2131820677;
    public static final int common_google_play_services_update_text = 2131820678;
    public static final int common_google_play_services_update_title = 2131820679;
    public static final int common_google_play_services_updating_text = 2131820680;
    public static final int common_google_play_services_wear_update_text = 2131820681;
    public static final int common_open_on_phone = 2131820682;
    public static final int common_signin_button_text = 2131820683;
    public static final int common_signin_button_text_long = 2131820684;
    /**
     * Declaration order says nothing about value order. This constant sits numerically among the
     * shader entries below, not next to the notification ids it follows, so each id must be looked
     * up by its name.
     */
    public static final int status_bar_notification_info_overflow = 2131820824;

    // Shader source strings
    @StringRes
    public static final int shaderFragment = 2131820821;

    /**
     * Within this group, each value is one less than the line before, starting one below
     * shaderFragment.
     */
    public static final int shaderAR = 2131820820;
    public static final int shader2D_Rot = 2131820819;
    public static final int shader2D = 2131820818;
    public static final int atlasShaderAR = 2131820646;
    @StringRes
    public static final int atlasShader2D_Rot = 2131820645;

    public static final int atlasShader2D = 2131820644;
}
