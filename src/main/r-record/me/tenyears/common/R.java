package me.tenyears.common;

public final class R {

    public static final class anim {
        public static final int album_dir_in = 2130968576;
        public static final int album_dir_out = 2130968577;
        public static final int album_overlay_in = 2130968578;
        public static final int album_overlay_out = 2130968579;
        public static final int picture_preview_bottom_bar_in = 2130968611;
        public static final int picture_preview_bottom_bar_out = 2130968612;
        public static final int picture_preview_top_bar_in = 2130968613;
        public static final int picture_preview_top_bar_out = 2130968614;
        public static final int refresh_footer_rotate = 2130968621;
    }

    public static final class attr {
        public static final int blur_radius = 2130771987;
        public static final int border = 2130771989;
        public static final int border_color = 2130772023;
        public static final int border_drawable = 2130771969;
        public static final int border_size = 2130771970;
        public static final int button_height = 2130771995;
        public static final int button_width = 2130771994;
        public static final int circle = 2130771980;
        public static final int color = 2130772021;
        public static final int create_children_immediately = 2130771992;
        public static final int enable_all_bottom_refresh = 2130771997;
        public static final int enable_bottom_refresh = 2130771999;
        public static final int enable_header_move = 2130771998;
        public static final int fab_bg_transparent = 2130772020;
        public static final int fab_colorDisabled = 2130772014;
        public static final int fab_colorNormal = 2130772015;
        public static final int fab_colorPressed = 2130772013;
        public static final int fab_icon = 2130772016;
        public static final int fab_size = 2130772017;
        public static final int fab_stroke_visible = 2130772019;
        public static final int fab_title = 2130772018;
        public static final int footer_icon = 2130771974;
        public static final int footer_icon_size = 2130771975;
        public static final int footer_loading_info = 2130771973;
        public static final int footer_padding_bottom = 2130771977;
        public static final int footer_padding_top = 2130771976;
        public static final int list_count = 2130772000;
        public static final int loading_animation = 2130771979;
        public static final int min_top_height = 2130771996;
        public static final int overlay_drawable = 2130771971;
        public static final int photo_count = 2130771991;
        public static final int pressed_color = 2130772022;
        public static final int pstsDividerColor = 2130772004;
        public static final int pstsDividerPadding = 2130772007;
        public static final int pstsIndicatorColor = 2130772002;
        public static final int pstsIndicatorHeight = 2130772005;
        public static final int pstsScrollOffset = 2130772009;
        public static final int pstsShouldExpand = 2130772011;
        public static final int pstsTabBackground = 2130772010;
        public static final int pstsTabPaddingLeftRight = 2130772008;
        public static final int pstsTextAllCaps = 2130772012;
        public static final int pstsUnderlineColor = 2130772003;
        public static final int pstsUnderlineHeight = 2130772006;
        public static final int pull_switchable = 2130772001;
        public static final int radius_size = 2130771981;
        public static final int removeable = 2130771993;
        public static final int round_corner = 2130771982;
        public static final int round_leftBottom_corner = 2130771985;
        public static final int round_leftTop_corner = 2130771983;
        public static final int round_rightBottom_corner = 2130771986;
        public static final int round_rightTop_corner = 2130771984;
        public static final int shape = 2130771988;
        public static final int show_bottom_border = 2130772024;
        public static final int spacing = 2130771990;
        public static final int top_refresh_enabled = 2130771978;
        public static final int touched_color = 2130771972;
        public static final int touched_drawable = 2130771968;
    }

    public static final class color {
        public static final int fab_default_disabled = 2131165187;
        public static final int fab_default_normal = 2131165185;
        public static final int fab_default_pressed = 2131165186;
        public static final int fab_pager_sliding_tab_bg = 2131165184;
    }

    public static final class dimen {
        public static final int common_content_line_spacing_extra = 2131230732;
        public static final int common_title_action_text_size = 2131230731;
        public static final int common_title_text_size = 2131230730;
        public static final int fab_actions_spacing = 2131230728;
        public static final int fab_icon_size = 2131230722;
        public static final int fab_labels_margin = 2131230729;
        public static final int fab_plus_icon_size = 2131230723;
        public static final int fab_plus_icon_stroke = 2131230724;
        public static final int fab_shadow_offset = 2131230725;
        public static final int fab_shadow_radius = 2131230726;
        public static final int fab_size_mini = 2131230721;
        public static final int fab_size_normal = 2131230720;
        public static final int fab_stroke_width = 2131230727;
    }

    public static final class drawable {
        public static final int album_dir_check = 2130837507;
        public static final int album_dir_image_bg = 2130837508;
        public static final int album_dir_item_overlay = 2130837509;
        public static final int album_multi_checked = 2130837511;
        public static final int album_multi_select_icon = 2130837512;
        public static final int album_multi_unchecked = 2130837513;
        public static final int album_placeholder = 2130837514;
        public static final int album_placeholder_small = 2130837515;
        public static final int album_preview_checked = 2130837516;
        public static final int album_preview_select_icon = 2130837517;
        public static final int album_preview_unchecked = 2130837518;
        public static final int album_switch_dir_button_fg = 2130837519;
        public static final int album_switch_dir_icon = 2130837520;
        public static final int album_switch_dir_icon_n = 2130837521;
        public static final int album_switch_dir_icon_p = 2130837522;
        public static final int album_take_picture_bg = 2130837523;
        public static final int album_take_picture_icon = 2130837524;
        public static final int common_placeholder = 2130837655;
        public static final int common_placeholder_big = 2130837656;
        public static final int common_placeholder_small = 2130837657;
        public static final int fab_bg_mini = 2130837757;
        public static final int fab_bg_normal = 2130837758;
        public static final int ic_img_delete = 2130837810;
        public static final int icon_prompt_success = 2130837881;
        public static final int icon_prompt_warning = 2130837882;
        public static final int icon_title_back_grey = 2130837905;
        public static final int icon_title_back_white = 2130837906;
        public static final int loading_gray = 2130837930;
        public static final int sliding_tab_bg = 2130838055;
        public static final int title_back_button_icon = 2130838095;
        public static final int title_ok_button_fg = 2130838096;
        public static final int toast_view_bg = 2130838098;
        public static final int tour_guide_tip_bg_round_rect_2 = 2130838101;
        public static final int tourguide_drop_shadow = 2130838102;
        public static final int view_original_image_button_bg = 2130838141;
    }

    public static final class id {
        public static final int bottomBar = 2131296312;
        public static final int btnBack = 2131296309;
        public static final int btnFinish = 2131296310;
        public static final int btnOk = 2131296329;
        public static final int btnPreview = 2131296314;
        public static final int btnSelect = 2131296542;
        public static final int btnSwitchDir = 2131296313;
        public static final int btnTakePicture = 2131296653;
        public static final int btnViewOriginal = 2131296543;
        public static final int checkMark = 2131296650;
        public static final int contentView = 2131296318;
        public static final int cropView = 2131296538;
        public static final int description = 2131297025;
        public static final int dirListParent = 2131296316;
        public static final int dirListView = 2131296317;
        public static final int fab_expand_menu_button = 2131296256;
        public static final int fab_label = 2131296257;
        public static final int gridView = 2131296311;
        public static final int iconView = 2131296714;
        public static final int imageParent = 2131296537;
        public static final int imageView = 2131296649;
        public static final int mini = 2131296262;
        public static final int normal = 2131296263;
        public static final int overlayView = 2131296315;
        public static final int takePictureButtonParent = 2131296652;
        public static final int textView = 2131296608;
        public static final int title = 2131296301;
        public static final int titleView = 2131296541;
        public static final int toolTip_container = 2131297024;
        public static final int topBar = 2131296540;
        public static final int txtCount = 2131296651;
        public static final int txtName = 2131296321;
        public static final int viewPager = 2131296539;
    }

    public static final class layout {
        public static final int activity_album = 2130903043;
        public static final int activity_picture_crop = 2130903092;
        public static final int activity_picture_preview = 2130903093;
        public static final int album_dir_item = 2130903122;
        public static final int album_item = 2130903123;
        public static final int picture_preview_item = 2130903210;
        public static final int toast_view = 2130903263;
        public static final int tourguide_tooltip = 2130903267;
    }

    public static final class string {
        public static final int album_finish = 2131361814;
        public static final int album_finish_format = 2131361815;
        public static final int album_picture_choose_limit_hint = 2131361810;
        public static final int album_picture_count_format = 2131361809;
        public static final int album_preview = 2131361811;
        public static final int album_preview_format = 2131361813;
        public static final int album_select = 2131361812;
        public static final int all_pictures = 2131361808;
        public static final int before_days = 2131361806;
        public static final int before_hours = 2131361805;
        public static final int before_minutes = 2131361804;
        public static final int cancel = 2131361793;
        public static final int can_not_input_more = 2131361796;
        public static final int common_loading_more = 2131361802;
        public static final int date_format = 2131361807;
        public static final int empty = 2131361794;
        public static final int just_now = 2131361803;
        public static final int network_ungelivable = 2131361798;
        public static final int no_more_datas = 2131361797;
        public static final int ok = 2131361792;
        public static final int operate_fail_unknown_error = 2131361800;
        public static final int original_image_loaded = 2131361817;
        public static final int parse_data_error = 2131361801;
        public static final int picture = 2131361795;
        public static final int request_fail = 2131361799;
        public static final int view_original_image = 2131361816;
    }

    public static final class styleable {
        public static final int BlurImageView_blur_radius = 1;
        public static final int BlurImageView_overlay_drawable = 0;
        public static final int[] BlurImageView = {2130771971, 2130771987};
        public static final int FloatingActionButton_fab_bg_transparent = 7;
        public static final int FloatingActionButton_fab_colorDisabled = 1;
        public static final int FloatingActionButton_fab_colorNormal = 2;
        public static final int FloatingActionButton_fab_colorPressed = 0;
        public static final int FloatingActionButton_fab_icon = 3;
        public static final int FloatingActionButton_fab_size = 4;
        public static final int FloatingActionButton_fab_stroke_visible = 6;
        public static final int FloatingActionButton_fab_title = 5;
        public static final int[] FloatingActionButton = {2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018, 2130772019, 2130772020};
        public static final int MultiSplitRefreshListView_list_count = 0;
        public static final int MultiSplitRefreshListView_pull_switchable = 1;
        public static final int[] MultiSplitRefreshListView = {2130772000, 2130772001};
        public static final int NinePhotoCard_create_children_immediately = 2;
        public static final int NinePhotoCard_photo_count = 1;
        public static final int NinePhotoCard_removeable = 3;
        public static final int NinePhotoCard_spacing = 0;
        public static final int[] NinePhotoCard = {2130771990, 2130771991, 2130771992, 2130771993};
        public static final int PagerSlidingTabStrip_pstsDividerColor = 2;
        public static final int PagerSlidingTabStrip_pstsDividerPadding = 5;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor = 0;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight = 3;
        public static final int PagerSlidingTabStrip_pstsScrollOffset = 7;
        public static final int PagerSlidingTabStrip_pstsShouldExpand = 9;
        public static final int PagerSlidingTabStrip_pstsTabBackground = 8;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 6;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps = 10;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor = 1;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight = 4;
        public static final int[] PagerSlidingTabStrip = {2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012};
        public static final int ResizeableCheckBox_button_height = 1;
        public static final int ResizeableCheckBox_button_width = 0;
        public static final int[] ResizeableCheckBox = {2130771994, 2130771995};
        public static final int RoundImageView_border_size = 0;
        public static final int RoundImageView_circle = 3;
        public static final int RoundImageView_overlay_drawable = 1;
        public static final int RoundImageView_radius_size = 4;
        public static final int RoundImageView_round_corner = 5;
        public static final int RoundImageView_round_leftBottom_corner = 8;
        public static final int RoundImageView_round_leftTop_corner = 6;
        public static final int RoundImageView_round_rightBottom_corner = 9;
        public static final int RoundImageView_round_rightTop_corner = 7;
        public static final int RoundImageView_touched_color = 2;
        public static final int[] RoundImageView = {2130771970, 2130771971, 2130771972, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
        public static final int ShapeImageView_border = 2;
        public static final int ShapeImageView_shape = 1;
        public static final int ShapeImageView_touched_color = 0;
        public static final int[] ShapeImageView = {2130771972, 2130771988, 2130771989};
        public static final int SplitRefreshListView_enable_all_bottom_refresh = 8;
        public static final int SplitRefreshListView_enable_header_move = 9;
        public static final int SplitRefreshListView_footer_icon = 1;
        public static final int SplitRefreshListView_footer_icon_size = 2;
        public static final int SplitRefreshListView_footer_loading_info = 0;
        public static final int SplitRefreshListView_footer_padding_bottom = 4;
        public static final int SplitRefreshListView_footer_padding_top = 3;
        public static final int SplitRefreshListView_loading_animation = 6;
        public static final int SplitRefreshListView_min_top_height = 7;
        public static final int SplitRefreshListView_top_refresh_enabled = 5;
        public static final int[] SplitRefreshListView = {2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771996, 2130771997, 2130771998};
        public static final int SwipeRefreshListView_enable_bottom_refresh = 7;
        public static final int SwipeRefreshListView_footer_icon = 1;
        public static final int SwipeRefreshListView_footer_icon_size = 2;
        public static final int SwipeRefreshListView_footer_loading_info = 0;
        public static final int SwipeRefreshListView_footer_padding_bottom = 4;
        public static final int SwipeRefreshListView_footer_padding_top = 3;
        public static final int SwipeRefreshListView_loading_animation = 6;
        public static final int SwipeRefreshListView_top_refresh_enabled = 5;
        public static final int[] SwipeRefreshListView = {2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771999};
        public static final int TouchableLinearLayout_border_drawable = 1;
        public static final int TouchableLinearLayout_touched_drawable = 0;
        public static final int[] TouchableLinearLayout = {2130771968, 2130771969};
        public static final int TouchableRelativeLayout_border_drawable = 1;
        public static final int TouchableRelativeLayout_touched_drawable = 0;
        public static final int[] TouchableRelativeLayout = {2130771968, 2130771969};
        public static final int TriangleView_border_color = 3;
        public static final int TriangleView_border_size = 0;
        public static final int TriangleView_color = 1;
        public static final int TriangleView_pressed_color = 2;
        public static final int TriangleView_show_bottom_border = 4;
        public static final int[] TriangleView = {2130771970, 2130772021, 2130772022, 2130772023, 2130772024};
    }
}
