package me.tenyears.futureline;

public final class R {

    public static final class string {
        public static final int upload_image_failed=0x7f0a0192;
        public static final int uploading_image_format=0x7f0a01da;
        public static final int url_copy_success=0x7f0a02e2;
        public static final int user_info_guide=0x7f0a02b6;
        public static final int user_not_exists=0x7f0a023d;
        public static final int user_not_found=0x7f0a01bc;
        public static final int user_protocol=0x7f0a0203;
        public static final int username_not_save_hint=0x7f0a0329;
        public static final int using_priciple=0x7f0a020d;
        public static final int view_original_image=0x7f0a0018;
        public static final int view_past=0x7f0a02e1;
        public static final int view_replies_between_two_people=0x7f0a01e9;
        public static final int wechat_circle=0x7f0a0298;
        public static final int wechat_friend=0x7f0a0297;
        public static final int wechat_login=0x7f0a01ae;
        public static final int week_list=0x7f0a02a1;
        public static final int weibo=0x7f0a029b;
        public static final int weibo_account=0x7f0a02d7;
        public static final int welcome_page=0x7f0a0202;
        public static final int what_do_you_want_to_do=0x7f0a0295;
        public static final int whether_save_draft=0x7f0a0326;
        public static final int with_dream=0x7f0a02b1;
        public static final int wx_account=0x7f0a02d5;
        public static final int year_month_format=0x7f0a0159;
        public static final int year_month_simple_format=0x7f0a015a;
        public static final int yestoday=0x7f0a019d;
        public static final int yor_cancel_followed_dream=0x7f0a017d;
        public static final int yor_cancel_followed_one=0x7f0a017b;
        public static final int yor_followed_dream=0x7f0a017c;
        public static final int yor_followed_one=0x7f0a017a;
        public static final int you_are_group=0x7f0a00b0;
        public static final int zero=0x7f0a0156;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f0b0038;
        public static final int Theme_UMDialog=0x7f0b0039;
        public static final int AddTagTextStyle=0x7f0b001c;
        public static final int AnimBottom=0x7f0b0006;
        public static final int AnimFade=0x7f0b0004;
        public static final int AnimFade2=0x7f0b0005;
        public static final int AnimHead=0x7f0b0009;
        public static final int AnimTop=0x7f0b0007;
        public static final int AnimTop2=0x7f0b0008;
        public static final int Anim_style=0x7f0b000a;
        public static final int Anim_style2=0x7f0b000b;
        public static final int AppBaseTheme=0x7f0b0016;
        public static final int AppTheme=0x7f0b0000;
        public static final int CenterMenuDialog=0x7f0b0030;
        public static final int ChatDialogStyle=0x7f0b0035;
        public static final int CommonChooserDialog=0x7f0b0032;
        public static final int CommonDialog=0x7f0b002d;
        public static final int ContactItemArrowStyle=0x7f0b001f;
        public static final int ContactItemButtonStyle=0x7f0b0020;
        public static final int ContactItemIconStyle=0x7f0b001e;
        public static final int DiscoveryCategoryButtonStyle=0x7f0b0018;
        public static final int DreamDelayedButtonStyle=0x7f0b0021;
        public static final int DreamEditorTagStyle=0x7f0b001d;
        public static final int DreamGroupApplyInfoDialog=0x7f0b0031;
        public static final int DreamHomeStatNumberSingleStyle=0x7f0b0019;
        public static final int DreamHomeTagStyle=0x7f0b001b;
        public static final int DreamStatusButtonStyle=0x7f0b0022;
        public static final int GreyNaviRadioButtonStyle=0x7f0b0037;
        public static final int HXDialogStyle=0x7f0b000e;
        public static final int HXDialogStyleBottom=0x7f0b0010;
        public static final int HXDialogStyleTop=0x7f0b0011;
        public static final int HeadScale=0x7f0b0012;
        public static final int MD=0x7f0b0015;
        public static final int MenuDialog=0x7f0b002f;
        public static final int MenuDialogAnimation=0x7f0b002c;
        public static final int MenuDialogWithoutPadding=0x7f0b002e;
        public static final int MenuItemButtonStyle=0x7f0b002b;
        public static final int MessageDialog=0x7f0b0033;
        public static final int MyAlertDialog=0x7f0b000f;
        public static final int NaviRadioButtonStyle=0x7f0b0036;
        public static final int PlanTipContentStyle=0x7f0b002a;
        public static final int PlanTipTitleStyle=0x7f0b0029;
        public static final int SettingContentStyle=0x7f0b0027;
        public static final int SettingGroupTitleStyle=0x7f0b0023;
        public static final int SettingH1Style=0x7f0b0024;
        public static final int SettingH2Style=0x7f0b0025;
        public static final int SettingHSepStyle=0x7f0b0026;
        public static final int ShareItemStyle=0x7f0b0028;
        public static final int TabButtonStyle=0x7f0b0017;
        public static final int TipDialog=0x7f0b0034;
        public static final int TitleBarGroupButtonStyle=0x7f0b001a;

        public static final int bottom_line_edit_text_style=0x7f0b0014;
        public static final int chat_content_date_style=0x7f0b0001;
        public static final int chat_text_date_style=0x7f0b0003;
        public static final int chat_text_name_style=0x7f0b0002;
        public static final int devide_line_eee=0x7f0b0013;
        public static final int horizontal_slide=0x7f0b000c;
        public static final int nornal_style=0x7f0b000d;
    }
    public static final class styleable {
        public static final int[] AbsHListView={
                0x010100fb, 0x010100fc, 0x010100fe, 0x01010101,
                0x0101012b, 0x01010231, 0x7f010075, 0x7f010076
        };
        public static final int AbsHListView_android_cacheColorHint=0x00000003;
        public static final int AbsHListView_android_choiceMode=0x00000004;
        public static final int AbsHListView_android_drawSelectorOnTop=0x00000001;
        public static final int AbsHListView_android_listSelector=0x00000000;
        public static final int AbsHListView_android_scrollingCache=0x00000002;
        public static final int AbsHListView_android_smoothScrollbar=0x00000005;
        public static final int AbsHListView_hlv_stackFromRight=0x00000006;
        public static final int AbsHListView_hlv_transcriptMode=0x00000007;
        public static final int[] BlurImageView={
                0x7f010003, 0x7f010013
        };
        public static final int BlurImageView_blur_radius=0x00000001;
        public static final int BlurImageView_overlay_drawable=0x00000000;
        public static final int[] Emojicon={
                0x7f010039, 0x7f01003a, 0x7f01003b
        };
        public static final int Emojicon_emojiconSize=0x00000000;
        public static final int Emojicon_emojiconTextLength=0x00000002;
        public static final int Emojicon_emojiconTextStart=0x00000001;
        public static final int[] ExpandableHListView={
                0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a,
                0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e,
                0x7f01007f
        };
        public static final int ExpandableHListView_hlv_childDivider=0x00000002;
        public static final int ExpandableHListView_hlv_childIndicator=0x00000004;
        public static final int ExpandableHListView_hlv_childIndicatorGravity=0x00000001;
        public static final int ExpandableHListView_hlv_childIndicatorPaddingLeft=0x00000007;
        public static final int ExpandableHListView_hlv_childIndicatorPaddingTop=0x00000008;
        public static final int ExpandableHListView_hlv_groupIndicator=0x00000003;
        public static final int ExpandableHListView_hlv_indicatorGravity=0x00000000;
        public static final int ExpandableHListView_hlv_indicatorPaddingLeft=0x00000005;
        public static final int ExpandableHListView_hlv_indicatorPaddingTop=0x00000006;
        public static final int[] FloatingActionButton={
                0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
                0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034
        };
        public static final int FloatingActionButton_fab_bg_transparent=0x00000007;
        public static final int FloatingActionButton_fab_colorDisabled=0x00000001;
        public static final int FloatingActionButton_fab_colorNormal=0x00000002;
        public static final int FloatingActionButton_fab_colorPressed=0x00000000;
        public static final int FloatingActionButton_fab_icon=0x00000003;
        public static final int FloatingActionButton_fab_size=0x00000004;
        public static final int FloatingActionButton_fab_stroke_visible=0x00000006;
        public static final int FloatingActionButton_fab_title=0x00000005;
        public static final int[] HListView={
                0x010100b2, 0x01010129, 0x7f01006f, 0x7f010070,
                0x7f010071, 0x7f010072, 0x7f010073, 0x7f010074
        };
        public static final int HListView_android_divider=0x00000001;
        public static final int HListView_android_entries=0x00000000;
        public static final int HListView_hlv_dividerWidth=0x00000002;
        public static final int HListView_hlv_footerDividersEnabled=0x00000004;
        public static final int HListView_hlv_headerDividersEnabled=0x00000003;
        public static final int HListView_hlv_measureWithChild=0x00000007;
        public static final int HListView_hlv_overScrollFooter=0x00000006;
        public static final int HListView_hlv_overScrollHeader=0x00000005;
        public static final int[] LinePageIndicator={
                0x010100d4, 0x7f010042, 0x7f010043, 0x7f010044,
                0x7f010045, 0x7f010046, 0x7f010047
        };
        public static final int LinePageIndicator_android_background=0x00000000;
        public static final int LinePageIndicator_centered=0x00000001;
        public static final int LinePageIndicator_gapWidth=0x00000006;
        public static final int LinePageIndicator_lineWidth=0x00000005;
        public static final int LinePageIndicator_selectedColor=0x00000002;
        public static final int LinePageIndicator_strokeWidth=0x00000003;
        public static final int LinePageIndicator_unselectedColor=0x00000004;
        public static final int[] MultiSplitRefreshListView={
                0x7f010020, 0x7f010021
        };
        public static final int MultiSplitRefreshListView_list_count=0x00000000;
        public static final int MultiSplitRefreshListView_pull_switchable=0x00000001;
        public static final int[] NinePhotoCard={
                0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019
        };
        public static final int NinePhotoCard_create_children_immediately=0x00000002;
        public static final int NinePhotoCard_photo_count=0x00000001;
        public static final int NinePhotoCard_removeable=0x00000003;
        public static final int NinePhotoCard_spacing=0x00000000;
        public static final int[] PagerSlidingTabStrip={
                0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025,
                0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029,
                0x7f01002a, 0x7f01002b, 0x7f01002c
        };
        public static final int PagerSlidingTabStrip_pstsDividerColor=0x00000002;
        public static final int PagerSlidingTabStrip_pstsDividerPadding=0x00000005;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor=0x00000000;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight=0x00000003;
        public static final int PagerSlidingTabStrip_pstsScrollOffset=0x00000007;
        public static final int PagerSlidingTabStrip_pstsShouldExpand=0x00000009;
        public static final int PagerSlidingTabStrip_pstsTabBackground=0x00000008;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight=0x00000006;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps=0x0000000a;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor=0x00000001;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight=0x00000004;
        public static final int[] ResizeableCheckBox={
                0x7f01001a, 0x7f01001b
        };
        public static final int ResizeableCheckBox_button_height=0x00000001;
        public static final int ResizeableCheckBox_button_width=0x00000000;
        /**
         *Attributes that can be used with a RoundImageView.
         *@see #RoundImageView_border_size
         *@see #RoundImageView_overlay_drawable
         *@see #RoundImageView_touched_color
         *@see #RoundImageView_circle
         */
        public static final int[] RoundImageView={
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f01000c,
                0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010,
                0x7f010011, 0x7f010012
        };
        public static final int RoundImageView_border_size=0x00000000;
        public static final int RoundImageView_circle=0x00000003;
        public static final int RoundImageView_overlay_drawable=0x00000001;
        public static final int RoundImageView_radius_size=0x00000004;
        public static final int RoundImageView_round_corner=0x00000005;
        public static final int RoundImageView_round_leftBottom_corner=0x00000008;
        public static final int RoundImageView_round_leftTop_corner=0x00000006;
        public static final int RoundImageView_round_rightBottom_corner=0x00000009;
        public static final int RoundImageView_round_rightTop_corner=0x00000007;
        public static final int RoundImageView_touched_color=0x00000002;
        public static final int[] SettingItemLayout={
                0x7f010080
        };
        public static final int SettingItemLayout_paint_border=0x00000000;
        public static final int[] ShapeImageView={
                0x7f010004, 0x7f010014, 0x7f010015
        };
        public static final int ShapeImageView_border=0x00000002;
        public static final int ShapeImageView_shape=0x00000001;
        public static final int ShapeImageView_touched_color=0x00000000;
        public static final int[] SplitRefreshListView={
                0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
                0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01001c,
                0x7f01001d, 0x7f01001e
        };
        public static final int SplitRefreshListView_enable_all_bottom_refresh=0x00000008;
        public static final int SplitRefreshListView_enable_header_move=0x00000009;
        public static final int SplitRefreshListView_footer_icon=0x00000001;
        public static final int SplitRefreshListView_footer_icon_size=0x00000002;
        public static final int SplitRefreshListView_footer_loading_info=0x00000000;
        public static final int SplitRefreshListView_footer_padding_bottom=0x00000004;
        public static final int SplitRefreshListView_footer_padding_top=0x00000003;
        public static final int SplitRefreshListView_loading_animation=0x00000006;
        public static final int SplitRefreshListView_min_top_height=0x00000007;
        public static final int SplitRefreshListView_top_refresh_enabled=0x00000005;
        public static final int[] SwipeRefreshListView={
                0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
                0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01001f
        };
        public static final int SwipeRefreshListView_enable_bottom_refresh=0x00000007;
        public static final int SwipeRefreshListView_footer_icon=0x00000001;
        public static final int SwipeRefreshListView_footer_icon_size=0x00000002;
        public static final int SwipeRefreshListView_footer_loading_info=0x00000000;
        public static final int SwipeRefreshListView_footer_padding_bottom=0x00000004;
        public static final int SwipeRefreshListView_footer_padding_top=0x00000003;
        public static final int SwipeRefreshListView_loading_animation=0x00000006;
        public static final int SwipeRefreshListView_top_refresh_enabled=0x00000005;
        public static final int[] SwitchButton={
                0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059,
                0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d,
                0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061,
                0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065,
                0x7f010066, 0x7f010067, 0x7f010068, 0x7f010069,
                0x7f01006a
        };
        public static final int SwitchButton_animationVelocity=0x0000000e;
        public static final int SwitchButton_insetBottom=0x00000014;
        public static final int SwitchButton_insetLeft=0x00000011;
        public static final int SwitchButton_insetRight=0x00000012;
        public static final int SwitchButton_insetTop=0x00000013;
        public static final int SwitchButton_measureFactor=0x00000010;
        public static final int SwitchButton_offColor=0x0000000b;
        public static final int SwitchButton_offDrawable=0x00000001;
        public static final int SwitchButton_onColor=0x0000000a;
        public static final int SwitchButton_onDrawable=0x00000000;
        public static final int SwitchButton_radius=0x0000000f;
        public static final int SwitchButton_thumbColor=0x0000000c;
        public static final int SwitchButton_thumbDrawable=0x00000002;
        public static final int SwitchButton_thumbPressedColor=0x0000000d;
        public static final int SwitchButton_thumb_height=0x00000009;
        public static final int SwitchButton_thumb_margin=0x00000003;
        public static final int SwitchButton_thumb_marginBottom=0x00000005;
        public static final int SwitchButton_thumb_marginLeft=0x00000006;
        public static final int SwitchButton_thumb_marginRight=0x00000007;
        public static final int SwitchButton_thumb_marginTop=0x00000004;
        public static final int SwitchButton_thumb_width=0x00000008;
        public static final int[] TitlePageIndicator={
                0x01010095, 0x01010098, 0x010100d4, 0x7f010043,
                0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b,
                0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f,
                0x7f010050, 0x7f010051, 0x7f010052
        };
        public static final int TitlePageIndicator_android_background=0x00000002;
        public static final int TitlePageIndicator_android_textColor=0x00000001;
        public static final int TitlePageIndicator_android_textSize=0x00000000;
        public static final int TitlePageIndicator_clipPadding=0x00000004;
        public static final int TitlePageIndicator_footerColor=0x00000005;
        public static final int TitlePageIndicator_footerIndicatorHeight=0x00000008;
        public static final int TitlePageIndicator_footerIndicatorStyle=0x00000007;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding=0x00000009;
        public static final int TitlePageIndicator_footerLineHeight=0x00000006;
        public static final int TitlePageIndicator_footerPadding=0x0000000a;
        public static final int TitlePageIndicator_linePosition=0x0000000b;
        public static final int TitlePageIndicator_selectedBold=0x0000000c;
        public static final int TitlePageIndicator_selectedColor=0x00000003;
        public static final int TitlePageIndicator_titlePadding=0x0000000d;
        public static final int TitlePageIndicator_topPadding=0x0000000e;
        public static final int[] TouchableLinearLayout={
                0x7f010000, 0x7f010001
        };
        public static final int TouchableLinearLayout_border_drawable=0x00000001;
        public static final int TouchableLinearLayout_touched_drawable=0x00000000;
        public static final int[] TouchableRelativeLayout={
                0x7f010000, 0x7f010001
        };
        public static final int TouchableRelativeLayout_border_drawable=0x00000001;
        public static final int TouchableRelativeLayout_touched_drawable=0x00000000;
        /**
         *Attributes that can be used with a TriangleView.
         *@see #TriangleView_border_size
         *@see #TriangleView_color
         *@see #TriangleView_pressed_color
         *@see #TriangleView_border_color
         */
        public static final int[] TriangleView={
                0x7f010002, 0x7f010035, 0x7f010036, 0x7f010037,
                0x7f010038
        };
        public static final int TriangleView_border_color=0x00000003;
        public static final int TriangleView_border_size=0x00000000;
        public static final int TriangleView_color=0x00000001;
        public static final int TriangleView_pressed_color=0x00000002;
        public static final int TriangleView_show_bottom_border=0x00000004;
        public static final int[] UnderlinePageIndicator={
                0x010100d4, 0x7f010043, 0x7f010053, 0x7f010054,
                0x7f010055
        };
        public static final int UnderlinePageIndicator_android_background=0x00000000;
        public static final int UnderlinePageIndicator_fadeDelay=0x00000003;
        public static final int UnderlinePageIndicator_fadeLength=0x00000004;
        public static final int UnderlinePageIndicator_fades=0x00000002;
        public static final int UnderlinePageIndicator_selectedColor=0x00000001;
        public static final int[] ViewPagerIndicator={
                0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f,
                0x7f010040, 0x7f010041
        };
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0x00000000;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle=0x00000001;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle=0x00000002;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle=0x00000004;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle=0x00000003;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle=0x00000005;
        public static final int[] card={
                0x7f010081, 0x7f010082
        };
        public static final int card_bottomMarginTop=0x00000000;
        public static final int card_yOffsetStep=0x00000001;
    }
    public static final class xml {
        public static final int action_account_bind=0x7f050000;
        public static final int action_account_openid_bind=0x7f050001;
        public static final int action_article_add=0x7f050002;
        public static final int action_avatar_get=0x7f050003;
        public static final int action_avatar_set=0x7f050004;
        public static final int action_banner_topics=0x7f050005;
        public static final int action_channel_info=0x7f050006;
        public static final int action_channels=0x7f050007;
        public static final int action_check_verification=0x7f050008;
        public static final int action_delete=0x7f050009;
        public static final int action_demo=0x7f05000a;
        public static final int action_discover=0x7f05000b;
        public static final int action_dream_add=0x7f05000c;
        public static final int action_dream_edit=0x7f05000d;
        public static final int action_dream_follower=0x7f05000e;
        public static final int action_dream_group_add=0x7f05000f;
        public static final int action_dream_group_delete=0x7f050010;
        public static final int action_dream_group_detail=0x7f050011;
        public static final int action_dream_group_edit=0x7f050012;
        public static final int action_dream_group_join=0x7f050013;
        public static final int action_dream_group_join_apply=0x7f050014;
        public static final int action_dream_group_join_feedback=0x7f050015;
        public static final int action_dream_group_members=0x7f050016;
        public static final int action_dream_group_news=0x7f050017;
        public static final int action_dream_groups=0x7f050018;
        public static final int action_dream_news=0x7f050019;
        public static final int action_dreams=0x7f05001a;
        /**
         *错误日志
         */
        public static final int action_errors=0x7f05001b;
        public static final int action_feed_detail=0x7f05001c;
        public static final int action_feed_liker=0x7f05001d;
        /**
         *意见反馈
         */
        public static final int action_feedback=0x7f05001e;
        public static final int action_feeds=0x7f05001f;
        public static final int action_follow=0x7f050020;
        public static final int action_followed_dream=0x7f050021;
        public static final int action_friends=0x7f050022;
        public static final int action_like=0x7f050023;
        public static final int action_login=0x7f050024;
        public static final int action_member_by_hx=0x7f050025;
        public static final int action_mood_add=0x7f050026;
        public static final int action_notification_num=0x7f050027;
        public static final int action_notification_viewed=0x7f050028;
        public static final int action_notifications=0x7f050029;
        public static final int action_openid_login=0x7f05002a;
        public static final int action_plan_add=0x7f05002b;
        public static final int action_plan_edit=0x7f05002c;
        public static final int action_plans=0x7f05002d;
        public static final int action_register=0x7f05002e;
        public static final int action_replies=0x7f05002f;
        public static final int action_reply=0x7f050030;
        public static final int action_reply_delete=0x7f050031;
        public static final int action_reply_like=0x7f050032;
        /**
         *重置密码
         */
        public static final int action_reset_password=0x7f050033;
        public static final int action_search=0x7f050034;
        public static final int action_send_code=0x7f050035;
        public static final int action_tag_hot=0x7f050036;
        public static final int action_topic_news=0x7f050037;
        public static final int action_topics=0x7f050038;
        public static final int action_user_account=0x7f050039;
        public static final int action_user_by_hx=0x7f05003a;
        public static final int action_user_info=0x7f05003b;
        public static final int action_user_settings=0x7f05003c;
    }
}
