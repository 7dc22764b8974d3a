/*
 * Maps names to fixed integer identifiers for drawable resources, so other code can refer to an
 * icon, background or animation by name instead of by raw number. The class has no logic: every
 * field is a public static int set once when the class initializes, and the private constructor
 * leaves static field reads as the only way to use it. All values share the 0x7f08 high bits, are
 * distinct, and rise steadily in declaration order. Nothing here loads or checks a resource; the
 * class only supplies the numbers.
 */
package com.brivitra.patientengagement.pdfviewer;

/**
 * Final and never instantiated, this class serves purely as a namespace. Its fields are not final,
 * so Java does not treat them as constant expressions: they cannot be used as switch case labels,
 * each use reads the field at run time, and an assignment to one would change the value seen by
 * every later reader in the same class loader.
 */
public final class R$drawable {
    /**
     * The abc_ fields form one unbroken run from 0x7f080033 to 0x7f080081, each exactly one more
     * than the field above, 79 values for 79 fields. A hand-added field with a guessed value here
     * would collide with a neighbour. For reading logs, 0x7f080033 prints as 2131230771 in
     * decimal.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 0x7f080033;
    public static int abc_action_bar_item_background_material = 0x7f080034;
    public static int abc_btn_borderless_material = 0x7f080035;
    public static int abc_btn_check_material = 0x7f080036;
    public static int abc_btn_check_material_anim = 0x7f080037;
    public static int abc_btn_check_to_on_mtrl_000 = 0x7f080038;
    public static int abc_btn_check_to_on_mtrl_015 = 0x7f080039;
    public static int abc_btn_colored_material = 0x7f08003a;
    public static int abc_btn_default_mtrl_shape = 0x7f08003b;
    public static int abc_btn_radio_material = 0x7f08003c;
    public static int abc_btn_radio_material_anim = 0x7f08003d;
    public static int abc_btn_radio_to_on_mtrl_000 = 0x7f08003e;
    public static int abc_btn_radio_to_on_mtrl_015 = 0x7f08003f;
    public static int abc_btn_switch_to_on_mtrl_00001 = 0x7f080040;
    public static int abc_btn_switch_to_on_mtrl_00012 = 0x7f080041;
    public static int abc_cab_background_internal_bg = 0x7f080042;
    public static int abc_cab_background_top_material = 0x7f080043;
    public static int abc_cab_background_top_mtrl_alpha = 0x7f080044;
    public static int abc_control_background_material = 0x7f080045;
    public static int abc_dialog_material_background = 0x7f080046;
    public static int abc_edit_text_material = 0x7f080047;
    public static int abc_ic_ab_back_material = 0x7f080048;
    public static int abc_ic_arrow_drop_right_black_24dp = 0x7f080049;
    public static int abc_ic_clear_material = 0x7f08004a;
    public static int abc_ic_commit_search_api_mtrl_alpha = 0x7f08004b;
    public static int abc_ic_go_search_api_material = 0x7f08004c;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08004d;
    public static int abc_ic_menu_cut_mtrl_alpha = 0x7f08004e;
    public static int abc_ic_menu_overflow_material = 0x7f08004f;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080050;
    public static int abc_ic_menu_selectall_mtrl_alpha = 0x7f080051;
    public static int abc_ic_menu_share_mtrl_alpha = 0x7f080052;
    public static int abc_ic_search_api_material = 0x7f080053;
    public static int abc_ic_voice_search_api_material = 0x7f080054;
    public static int abc_item_background_holo_dark = 0x7f080055;
    public static int abc_item_background_holo_light = 0x7f080056;
    public static int abc_list_divider_material = 0x7f080057;
    public static int abc_list_divider_mtrl_alpha = 0x7f080058;
    public static int abc_list_focused_holo = 0x7f080059;
    public static int abc_list_longpressed_holo = 0x7f08005a;
    public static int abc_list_pressed_holo_dark = 0x7f08005b;
    public static int abc_list_pressed_holo_light = 0x7f08005c;
    public static int abc_list_selector_background_transition_holo_dark = 0x7f08005d;
    public static int abc_list_selector_background_transition_holo_light = 0x7f08005e;
    public static int abc_list_selector_disabled_holo_dark = 0x7f08005f;
    public static int abc_list_selector_disabled_holo_light = 0x7f080060;
    public static int abc_list_selector_holo_dark = 0x7f080061;
    public static int abc_list_selector_holo_light = 0x7f080062;
    public static int abc_menu_hardkey_panel_mtrl_mult = 0x7f080063;
    public static int abc_popup_background_mtrl_mult = 0x7f080064;
    public static int abc_ratingbar_indicator_material = 0x7f080065;
    public static int abc_ratingbar_material = 0x7f080066;
    public static int abc_ratingbar_small_material = 0x7f080067;
    public static int abc_scrubber_control_off_mtrl_alpha = 0x7f080068;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080069;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08006a;
    public static int abc_scrubber_primary_mtrl_alpha = 0x7f08006b;
    public static int abc_scrubber_track_mtrl_alpha = 0x7f08006c;
    public static int abc_seekbar_thumb_material = 0x7f08006d;
    public static int abc_seekbar_tick_mark_material = 0x7f08006e;
    public static int abc_seekbar_track_material = 0x7f08006f;
    public static int abc_spinner_mtrl_am_alpha = 0x7f080070;
    public static int abc_spinner_textfield_background_material = 0x7f080071;
    public static int abc_star_black_48dp = 0x7f080072;
    public static int abc_star_half_black_48dp = 0x7f080073;
    public static int abc_switch_thumb_material = 0x7f080074;
    public static int abc_switch_track_mtrl_alpha = 0x7f080075;
    public static int abc_tab_indicator_material = 0x7f080076;
    public static int abc_tab_indicator_mtrl_alpha = 0x7f080077;
    public static int abc_text_cursor_material = 0x7f080078;
    public static int abc_text_select_handle_left_mtrl = 0x7f080079;
    public static int abc_text_select_handle_middle_mtrl = 0x7f08007a;
    public static int abc_text_select_handle_right_mtrl = 0x7f08007b;
    public static int abc_textfield_activated_mtrl_alpha = 0x7f08007c;
    public static int abc_textfield_default_mtrl_alpha = 0x7f08007d;
    public static int abc_textfield_search_activated_mtrl_alpha = 0x7f08007e;
    public static int abc_textfield_search_default_mtrl_alpha = 0x7f08007f;
    public static int abc_textfield_search_material = 0x7f080080;
    public static int abc_vector_test = 0x7f080081;
    /**
     * Values keep rising but skip ahead here, from 0x7f080081 straight to 0x7f08008f. The gap
     * between two values therefore gives no count of the fields declared between them.
     */
    public static int avd_hide_password = 0x7f08008f;
    public static int avd_show_password = 0x7f080090;
    /**
     * The btn_ values run 0x7f0800b9 to 0x7f0800bc, then 0x7f0800be to 0x7f0800c1, leaving
     * 0x7f0800bd unused by any field in this class. Each of the eight values still differs from
     * every other field, so an int taken from one of them identifies exactly one name here.
     */
    public static int btn_checkbox_checked_mtrl = 0x7f0800b9;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800ba;
    public static int btn_checkbox_unchecked_mtrl = 0x7f0800bb;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800bc;
    public static int btn_radio_off_mtrl = 0x7f0800be;
    public static int btn_radio_off_to_on_mtrl_animation = 0x7f0800bf;
    public static int btn_radio_on_mtrl = 0x7f0800c0;
    public static int btn_radio_on_to_off_mtrl_animation = 0x7f0800c1;
    /**
     * The five design_ fields take the consecutive values 0x7f080112 through 0x7f080116.
     */
    public static int design_fab_background = 0x7f080112;
    public static int design_ic_visibility = 0x7f080113;
    public static int design_ic_visibility_off = 0x7f080114;
    public static int design_password_eye = 0x7f080115;
    public static int design_snackbar_background = 0x7f080116;
    /**
     * The ic_ values are not contiguous: 0x7f08019c, then 0x7f0801a5 and 0x7f0801a6, then
     * 0x7f0801a8, then the run 0x7f0801ab to 0x7f0801b1, then 0x7f0801b5. A range check over this
     * group would also match numbers that no field here holds.
     */
    public static int ic_arrow_back_black_24 = 0x7f08019c;
    public static int ic_clear_black_24 = 0x7f0801a5;
    public static int ic_clock_black_24dp = 0x7f0801a6;
    public static int ic_keyboard_black_24dp = 0x7f0801a8;
    public static int ic_m3_chip_check = 0x7f0801ab;
    public static int ic_m3_chip_checked_circle = 0x7f0801ac;
    public static int ic_m3_chip_close = 0x7f0801ad;
    public static int ic_mtrl_checked_circle = 0x7f0801ae;
    public static int ic_mtrl_chip_checked_black = 0x7f0801af;
    public static int ic_mtrl_chip_checked_circle = 0x7f0801b0;
    public static int ic_mtrl_chip_close_circle = 0x7f0801b1;
    public static int ic_search_black_24 = 0x7f0801b5;
    /**
     * The twelve m3_ fields fill 0x7f0801c3 through 0x7f0801ce without a gap, since 0x1ce minus
     * 0x1c3 is 11.
     */
    public static int m3_appbar_background = 0x7f0801c3;
    public static int m3_avd_hide_password = 0x7f0801c4;
    public static int m3_avd_show_password = 0x7f0801c5;
    public static int m3_bottom_sheet_drag_handle = 0x7f0801c6;
    public static int m3_password_eye = 0x7f0801c7;
    public static int m3_popupmenu_background_overlay = 0x7f0801c8;
    public static int m3_radiobutton_ripple = 0x7f0801c9;
    public static int m3_selection_control_ripple = 0x7f0801ca;
    public static int m3_tabs_background = 0x7f0801cb;
    public static int m3_tabs_line_indicator = 0x7f0801cc;
    public static int m3_tabs_rounded_line_indicator = 0x7f0801cd;
    public static int m3_tabs_transparent_background = 0x7f0801ce;
    /**
     * The material_ fields occupy the ten consecutive values 0x7f0801d0 to 0x7f0801d9, one above
     * the m3_ block after skipping 0x7f0801cf.
     */
    public static int material_cursor_drawable = 0x7f0801d0;
    public static int material_ic_calendar_black_24dp = 0x7f0801d1;
    public static int material_ic_clear_black_24dp = 0x7f0801d2;
    public static int material_ic_edit_black_24dp = 0x7f0801d3;
    public static int material_ic_keyboard_arrow_left_black_24dp = 0x7f0801d4;
    public static int material_ic_keyboard_arrow_next_black_24dp = 0x7f0801d5;
    public static int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0801d6;
    public static int material_ic_keyboard_arrow_right_black_24dp = 0x7f0801d7;
    public static int material_ic_menu_arrow_down_black_24dp = 0x7f0801d8;
    public static int material_ic_menu_arrow_up_black_24dp = 0x7f0801d9;
    /**
     * The mtrl_ fields make the longest unbroken run, 0x7f08024f to 0x7f080273: 0x273 minus 0x24f
     * is 0x24, or 36, giving 37 values for 37 fields.
     */
    public static int mtrl_bottomsheet_drag_handle = 0x7f08024f;
    public static int mtrl_checkbox_button = 0x7f080250;
    public static int mtrl_checkbox_button_checked_unchecked = 0x7f080251;
    public static int mtrl_checkbox_button_icon = 0x7f080252;
    public static int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f080253;
    public static int mtrl_checkbox_button_icon_checked_unchecked = 0x7f080254;
    public static int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f080255;
    public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f080256;
    public static int mtrl_checkbox_button_icon_unchecked_checked = 0x7f080257;
    public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f080258;
    public static int mtrl_checkbox_button_unchecked_checked = 0x7f080259;
    public static int mtrl_dialog_background = 0x7f08025a;
    public static int mtrl_dropdown_arrow = 0x7f08025b;
    public static int mtrl_ic_arrow_drop_down = 0x7f08025c;
    public static int mtrl_ic_arrow_drop_up = 0x7f08025d;
    public static int mtrl_ic_cancel = 0x7f08025e;
    public static int mtrl_ic_check_mark = 0x7f08025f;
    public static int mtrl_ic_checkbox_checked = 0x7f080260;
    public static int mtrl_ic_checkbox_unchecked = 0x7f080261;
    public static int mtrl_ic_error = 0x7f080262;
    public static int mtrl_ic_indeterminate = 0x7f080263;
    public static int mtrl_navigation_bar_item_background = 0x7f080264;
    public static int mtrl_popupmenu_background = 0x7f080265;
    public static int mtrl_popupmenu_background_overlay = 0x7f080266;
    /**
     * The switch thumb names list combinations such as checked, pressed and unchecked, and each
     * combination has its own value. Code picking between them by state must therefore name the
     * exact field; the values follow declaration order, not any rule built from the state words.
     */
    public static int mtrl_switch_thumb = 0x7f080267;
    public static int mtrl_switch_thumb_checked = 0x7f080268;
    public static int mtrl_switch_thumb_checked_pressed = 0x7f080269;
    public static int mtrl_switch_thumb_checked_unchecked = 0x7f08026a;
    public static int mtrl_switch_thumb_pressed = 0x7f08026b;
    public static int mtrl_switch_thumb_pressed_checked = 0x7f08026c;
    public static int mtrl_switch_thumb_pressed_unchecked = 0x7f08026d;
    public static int mtrl_switch_thumb_unchecked = 0x7f08026e;
    public static int mtrl_switch_thumb_unchecked_checked = 0x7f08026f;
    public static int mtrl_switch_thumb_unchecked_pressed = 0x7f080270;
    public static int mtrl_switch_track = 0x7f080271;
    public static int mtrl_switch_track_decoration = 0x7f080272;
    public static int mtrl_tabs_default_indicator = 0x7f080273;
    /**
     * From here the values step unevenly: 0x7f08027a, then 0x7f08027d to 0x7f080284, then
     * 0x7f080286 to 0x7f080289, so 0x7f080285 is skipped inside the notification group.
     */
    public static int navigation_empty_icon = 0x7f08027a;
    public static int notification_action_background = 0x7f08027d;
    public static int notification_bg = 0x7f08027e;
    public static int notification_bg_low = 0x7f08027f;
    public static int notification_bg_low_normal = 0x7f080280;
    public static int notification_bg_low_pressed = 0x7f080281;
    public static int notification_bg_normal = 0x7f080282;
    public static int notification_bg_normal_pressed = 0x7f080283;
    public static int notification_icon_background = 0x7f080284;
    public static int notification_template_icon_bg = 0x7f080286;
    public static int notification_template_icon_low_bg = 0x7f080287;
    public static int notification_tile_bg = 0x7f080288;
    public static int notify_panel_notification_icon_bg = 0x7f080289;
    /**
     * These three fields sit far above the notification values, at 0x7f0802ea, 0x7f0802ee and
     * 0x7f0802ef.
     */
    public static int test_level_drawable = 0x7f0802ea;
    public static int tooltip_frame_dark = 0x7f0802ee;
    public static int tooltip_frame_light = 0x7f0802ef;
    /**
     * This holds the largest value in the class, 0x7f08043e, which is 2131231806 in decimal. It is
     * the only field with the wp_ prefix.
     */
    public static int wp_pdf_page_number_background = 0x7f08043e;

    /**
     * Private and empty, this constructor blocks instantiation from outside the class. Since the
     * class is also final, no subclass can add a public constructor either.
     */
    private R$drawable() {}
}
