package com.lordenia.bd;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060084;
    public static int splashscreen_background = 0x7f0603d0;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_emoji_127 = 0x7f080077;
    public static int assets_emoji_178 = 0x7f080078;
    public static int assets_emoji_214 = 0x7f080079;
    public static int assets_emoji_226 = 0x7f08007a;
    public static int assets_emoji_227 = 0x7f08007b;
    public static int assets_emoji_234 = 0x7f08007c;
    public static int assets_emoji_24 = 0x7f08007d;
    public static int assets_emoji_259 = 0x7f08007e;
    public static int assets_emoji_34 = 0x7f08007f;
    public static int assets_emoji_4 = 0x7f080080;
    public static int assets_emoji_83 = 0x7f080081;
    public static int assets_emoji_89 = 0x7f080082;
    public static int assets_images_appicon = 0x7f080083;
    public static int assets_images_empty_empty = 0x7f080084;
    public static int assets_images_empty_loadfailed = 0x7f080085;
    public static int assets_images_empty_network = 0x7f080086;
    public static int assets_images_empty_nomessage = 0x7f080087;
    public static int assets_images_empty_noresult = 0x7f080088;
    public static int assets_images_icons_alipaypay = 0x7f080089;
    public static int assets_images_icons_application = 0x7f08008a;
    public static int assets_images_icons_bookstore = 0x7f08008b;
    public static int assets_images_icons_coins = 0x7f08008c;
    public static int assets_images_icons_dictation = 0x7f08008d;
    public static int assets_images_icons_feedback = 0x7f08008e;
    public static int assets_images_icons_files = 0x7f08008f;
    public static int assets_images_icons_incentive = 0x7f080090;
    public static int assets_images_icons_materials = 0x7f080091;
    public static int assets_images_icons_print = 0x7f080092;
    public static int assets_images_icons_spaces = 0x7f080093;
    public static int assets_images_icons_subjects = 0x7f080094;
    public static int assets_images_icons_video = 0x7f080095;
    public static int assets_images_icons_vocabulary = 0x7f080096;
    public static int assets_images_icons_wechatpay = 0x7f080097;
    public static int assets_images_icons_weeklypractice = 0x7f080098;
    public static int assets_images_miniappshare_moments = 0x7f080099;
    public static int assets_images_miniappshare_save = 0x7f08009a;
    public static int assets_images_miniappshare_wechat = 0x7f08009b;
    public static int assets_images_video_topmask = 0x7f08009c;
    public static int bidai_scrollbar_thumb = 0x7f0800ac;
    public static int ic_launcher_background = 0x7f080137;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801ce;
    public static int node_modules_exporouter_assets_arrow_right = 0x7f0801cf;
    public static int node_modules_exporouter_assets_checkmark = 0x7f0801d0;
    public static int node_modules_exporouter_assets_error = 0x7f0801d1;
    public static int node_modules_exporouter_assets_file = 0x7f0801d2;
    public static int node_modules_exporouter_assets_forward = 0x7f0801d3;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801d4;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801d5;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801d6;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801d7;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801d8;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801d9;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0801da;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0801db;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_accessorycomment = 0x7f0801dc;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_accessorylike = 0x7f0801dd;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_identity_2 = 0x7f0801de;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_identity_3 = 0x7f0801df;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_accept_countbronze = 0x7f0801e0;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_accept_countdiamond = 0x7f0801e1;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_accept_countgold = 0x7f0801e2;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_accept_countmaster = 0x7f0801e3;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_accept_countplatinum = 0x7f0801e4;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_accept_countsilver = 0x7f0801e5;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_coin_countbronze = 0x7f0801e6;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_coin_countdiamond = 0x7f0801e7;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_coin_countgold = 0x7f0801e8;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_coin_countmaster = 0x7f0801e9;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_coin_countplatinum = 0x7f0801ea;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_coin_countsilver = 0x7f0801eb;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_accept_countbronze = 0x7f0801ec;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_accept_countdiamond = 0x7f0801ed;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_accept_countgold = 0x7f0801ee;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_accept_countmaster = 0x7f0801ef;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_accept_countplatinum = 0x7f0801f0;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_accept_countsilver = 0x7f0801f1;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_coin_countbronze = 0x7f0801f2;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_coin_countdiamond = 0x7f0801f3;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_coin_countgold = 0x7f0801f4;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_coin_countmaster = 0x7f0801f5;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_coin_countplatinum = 0x7f0801f6;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_coin_countsilver = 0x7f0801f7;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_follower_countbronze = 0x7f0801f8;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_follower_countdiamond = 0x7f0801f9;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_follower_countgold = 0x7f0801fa;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_follower_countmaster = 0x7f0801fb;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_follower_countplatinum = 0x7f0801fc;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_follower_countsilver = 0x7f0801fd;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_hot_countbronze = 0x7f0801fe;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_hot_countdiamond = 0x7f0801ff;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_hot_countgold = 0x7f080200;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_hot_countmaster = 0x7f080201;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_hot_countplatinum = 0x7f080202;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_hot_countsilver = 0x7f080203;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_login_countbronze = 0x7f080204;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_login_countdiamond = 0x7f080205;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_login_countgold = 0x7f080206;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_login_countmaster = 0x7f080207;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_login_countplatinum = 0x7f080208;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_login_countsilver = 0x7f080209;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_sign_countbronze = 0x7f08020a;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_sign_countdiamond = 0x7f08020b;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_sign_countgold = 0x7f08020c;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_sign_countmaster = 0x7f08020d;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_sign_countplatinum = 0x7f08020e;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_detail_sign_countsilver = 0x7f08020f;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_follower_countbronze = 0x7f080210;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_follower_countdiamond = 0x7f080211;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_follower_countgold = 0x7f080212;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_follower_countmaster = 0x7f080213;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_follower_countplatinum = 0x7f080214;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_follower_countsilver = 0x7f080215;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_hot_countbronze = 0x7f080216;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_hot_countdiamond = 0x7f080217;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_hot_countgold = 0x7f080218;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_hot_countmaster = 0x7f080219;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_hot_countplatinum = 0x7f08021a;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_hot_countsilver = 0x7f08021b;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_login_countbronze = 0x7f08021c;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_login_countdiamond = 0x7f08021d;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_login_countgold = 0x7f08021e;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_login_countmaster = 0x7f08021f;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_login_countplatinum = 0x7f080220;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_login_countsilver = 0x7f080221;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_sign_countbronze = 0x7f080222;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_sign_countdiamond = 0x7f080223;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_sign_countgold = 0x7f080224;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_sign_countmaster = 0x7f080225;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_sign_countplatinum = 0x7f080226;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_medals_sign_countsilver = 0x7f080227;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productapplication = 0x7f080228;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productapplicationbadge = 0x7f080229;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productcloud = 0x7f08022a;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productcloudbadge = 0x7f08022b;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productprint = 0x7f08022c;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productprintbadge = 0x7f08022d;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productsubjects = 0x7f08022e;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_productsubjectsbadge = 0x7f08022f;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_svipbadge = 0x7f080230;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_svipframe = 0x7f080231;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_svipwingsloop = 0x7f080232;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_svipwingsonce = 0x7f080233;
    public static int node_modules_tifenxia_miniappui_src_forum_assets_svipwingsstatic = 0x7f080234;
    public static int rn_edit_text_material = 0x7f080246;
    public static int splashscreen_branding = 0x7f08024e;
    public static int splashscreen_logo = 0x7f08024f;
    public static int src_features_coins_assets_center_activitylabel = 0x7f080250;
    public static int src_features_coins_assets_center_answer = 0x7f080251;
    public static int src_features_coins_assets_center_book = 0x7f080252;
    public static int src_features_coins_assets_center_cart = 0x7f080253;
    public static int src_features_coins_assets_center_coin = 0x7f080254;
    public static int src_features_coins_assets_center_headinganswer = 0x7f080255;
    public static int src_features_coins_assets_center_headingexperience = 0x7f080256;
    public static int src_features_coins_assets_center_headinginvite = 0x7f080257;
    public static int src_features_coins_assets_center_headingsignin = 0x7f080258;
    public static int src_features_coins_assets_center_headingspend = 0x7f080259;
    public static int src_features_coins_assets_center_hero = 0x7f08025a;
    public static int src_features_coins_assets_center_print = 0x7f08025b;
    public static int src_features_coins_assets_center_question = 0x7f08025c;
    public static int src_features_coins_assets_center_signincard = 0x7f08025d;
    public static int src_features_coins_assets_center_title = 0x7f08025e;
    public static int src_features_coins_assets_coin = 0x7f08025f;
    public static int src_features_coins_assets_coinrules = 0x7f080260;
    public static int src_features_coins_assets_rulesglow = 0x7f080261;
    public static int src_features_dictation_assets_home_dictation = 0x7f080262;
    public static int src_features_forum_assets_acceptedstamp = 0x7f080263;
    public static int src_features_forum_assets_commentvoiceglow = 0x7f080264;
    public static int src_features_forum_assets_drive_aliyun = 0x7f080265;
    public static int src_features_forum_assets_drive_baidu = 0x7f080266;
    public static int src_features_forum_assets_drive_other = 0x7f080267;
    public static int src_features_forum_assets_feedback_background = 0x7f080268;
    public static int src_features_forum_assets_feedback_bug = 0x7f080269;
    public static int src_features_forum_assets_feedback_experience = 0x7f08026a;
    public static int src_features_forum_assets_feedback_headline = 0x7f08026b;
    public static int src_features_forum_assets_feedback_malfunction = 0x7f08026c;
    public static int src_features_forum_assets_feedback_resolved = 0x7f08026d;
    public static int src_features_forum_assets_feedback_suggestion = 0x7f08026e;
    public static int src_features_forum_assets_tag_blueglow = 0x7f08026f;
    public static int src_features_forum_assets_tag_cyanglow = 0x7f080270;
    public static int src_features_forum_assets_tag_decoration = 0x7f080271;
    public static int src_features_incentivecenter_assets_benefitbase = 0x7f080272;
    public static int src_features_incentivecenter_assets_benefitspacebase = 0x7f080273;
    public static int src_features_incentivecenter_assets_bidaishare = 0x7f080274;
    public static int src_features_incentivecenter_assets_herochest = 0x7f080275;
    public static int src_features_incentivecenter_assets_herocoin = 0x7f080276;
    public static int src_features_incentivecenter_assets_heroglow = 0x7f080277;
    public static int src_features_incentivecenter_assets_heropanels = 0x7f080278;
    public static int src_features_incentivecenter_assets_herowash = 0x7f080279;
    public static int src_features_incentivecenter_assets_invitehand = 0x7f08027a;
    public static int src_features_incentivecenter_assets_inviteheroplane = 0x7f08027b;
    public static int src_features_incentivecenter_assets_inviteplane = 0x7f08027c;
    public static int src_features_incentivecenter_assets_inviteplantitle = 0x7f08027d;
    public static int src_features_incentivecenter_assets_invitereward = 0x7f08027e;
    public static int src_features_incentivecenter_assets_pagewash = 0x7f08027f;
    public static int src_features_incentivecenter_assets_planbadge = 0x7f080280;
    public static int src_features_incentivecenter_assets_plancardwash = 0x7f080281;
    public static int src_features_incentivecenter_assets_plancoin = 0x7f080282;
    public static int src_features_incentivecenter_assets_plancoins = 0x7f080283;
    public static int src_features_incentivecenter_assets_planmegaphone = 0x7f080284;
    public static int src_features_incentivecenter_assets_planquestion = 0x7f080285;
    public static int src_features_incentivecenter_assets_planwash = 0x7f080286;
    public static int src_features_incentivecenter_assets_printgroupshare = 0x7f080287;
    public static int src_features_incentivecenter_assets_seedingentrybackground = 0x7f080288;
    public static int src_features_incentivecenter_assets_seedingentryfade = 0x7f080289;
    public static int src_features_incentivecenter_assets_seedingentrytile = 0x7f08028a;
    public static int src_features_incentivecenter_assets_spaceentrybackground = 0x7f08028b;
    public static int src_features_incentivecenter_assets_spaceentryfade = 0x7f08028c;
    public static int src_features_incentivecenter_assets_spaceentrytile = 0x7f08028d;
    public static int src_features_incentivecenter_assets_spaceplanpanels = 0x7f08028e;
    public static int src_features_incentivecenter_assets_spacetitlemegaphone = 0x7f08028f;
    public static int src_features_incentivecenter_assets_stepcart = 0x7f080290;
    public static int src_features_incentivecenter_assets_stepincome = 0x7f080291;
    public static int src_features_incentivecenter_assets_stepphone = 0x7f080292;
    public static int src_features_incentivecenter_assets_stepprint = 0x7f080293;
    public static int src_features_incentivecenter_assets_stepshare = 0x7f080294;
    public static int src_features_incentivecenter_assets_walletbag = 0x7f080295;
    public static int src_features_incentivecenter_assets_walletbagfade = 0x7f080296;
    public static int src_features_invitations_assets_accepted = 0x7f080297;
    public static int src_features_invitations_assets_ineligible = 0x7f080298;
    public static int src_features_invitations_assets_invitationposter = 0x7f080299;
    public static int src_features_invitations_assets_selfinvite = 0x7f08029a;
    public static int src_features_invitations_assets_successrays = 0x7f08029b;
    public static int src_features_medals_assets_countlaurel = 0x7f08029c;
    public static int src_features_medals_assets_detailglow = 0x7f08029d;
    public static int src_features_medals_assets_framesuper = 0x7f08029e;
    public static int src_features_medals_assets_framesuperdetail = 0x7f08029f;
    public static int src_features_medals_assets_glowcool = 0x7f0802a0;
    public static int src_features_medals_assets_glowwarm = 0x7f0802a1;
    public static int src_features_medals_assets_lightbeam = 0x7f0802a2;
    public static int src_features_medals_assets_sectionlaurel = 0x7f0802a3;
    public static int src_features_membership_assets_applicationadmission = 0x7f0802a4;
    public static int src_features_membership_assets_applicationcareer = 0x7f0802a5;
    public static int src_features_membership_assets_applicationmajor = 0x7f0802a6;
    public static int src_features_membership_assets_applicationplanning = 0x7f0802a7;
    public static int src_features_membership_assets_applicationtabadmission = 0x7f0802a8;
    public static int src_features_membership_assets_applicationtabadmissionselected = 0x7f0802a9;
    public static int src_features_membership_assets_applicationtabcareer = 0x7f0802aa;
    public static int src_features_membership_assets_applicationtabcareerselected = 0x7f0802ab;
    public static int src_features_membership_assets_applicationtabmajor = 0x7f0802ac;
    public static int src_features_membership_assets_applicationtabmajorselected = 0x7f0802ad;
    public static int src_features_membership_assets_applicationtabplanning = 0x7f0802ae;
    public static int src_features_membership_assets_applicationtabplanningselected = 0x7f0802af;
    public static int src_features_membership_assets_benefitglow = 0x7f0802b0;
    public static int src_features_membership_assets_benefitsuperapplication = 0x7f0802b1;
    public static int src_features_membership_assets_benefitsuperapplicationlocked = 0x7f0802b2;
    public static int src_features_membership_assets_benefitsuperpan = 0x7f0802b3;
    public static int src_features_membership_assets_benefitsuperprint = 0x7f0802b4;
    public static int src_features_membership_assets_benefitsuperprintlocked = 0x7f0802b5;
    public static int src_features_membership_assets_benefitsuperxkw = 0x7f0802b6;
    public static int src_features_membership_assets_giftapplication = 0x7f0802b7;
    public static int src_features_membership_assets_headercrystal = 0x7f0802b8;
    public static int src_features_membership_assets_herogemapplication = 0x7f0802b9;
    public static int src_features_membership_assets_herogemsuper = 0x7f0802ba;
    public static int src_features_membership_assets_herogemxkw = 0x7f0802bb;
    public static int src_features_membership_assets_herosurfaceapplication = 0x7f0802bc;
    public static int src_features_membership_assets_herosurfacesuper = 0x7f0802bd;
    public static int src_features_membership_assets_herosurfacexkw = 0x7f0802be;
    public static int src_features_membership_assets_logobidai = 0x7f0802bf;
    public static int src_features_membership_assets_logoxianyu = 0x7f0802c0;
    public static int src_features_membership_assets_logoxkw = 0x7f0802c1;
    public static int src_features_membership_assets_sectionrule = 0x7f0802c2;
    public static int src_features_membership_assets_sectionrulesuper = 0x7f0802c3;
    public static int src_features_membership_assets_superdetailpan3 = 0x7f0802c4;
    public static int src_features_membership_assets_superdetailprintd2 = 0x7f0802c5;
    public static int src_features_membership_assets_superdetailprintd5 = 0x7f0802c6;
    public static int src_features_membership_assets_superdetailprintd6 = 0x7f0802c7;
    public static int src_features_membership_assets_superdetailsuperd1 = 0x7f0802c8;
    public static int src_features_membership_assets_superdetailsuperd2 = 0x7f0802c9;
    public static int src_features_membership_assets_superdetailsuperd3 = 0x7f0802ca;
    public static int src_features_membership_assets_superdetailsuperd4 = 0x7f0802cb;
    public static int src_features_membership_assets_superdetailsuperd5 = 0x7f0802cc;
    public static int src_features_membership_assets_superdetailsuperd6 = 0x7f0802cd;
    public static int src_features_membership_assets_superdetailsuperd7 = 0x7f0802ce;
    public static int src_features_membership_assets_superdetailsuperd8 = 0x7f0802cf;
    public static int src_features_membership_assets_superdetailsuperpanspeed = 0x7f0802d0;
    public static int src_features_membership_assets_superdetailsuperx1 = 0x7f0802d1;
    public static int src_features_membership_assets_superdetailsuperx2 = 0x7f0802d2;
    public static int src_features_membership_assets_superdetailsuperx3 = 0x7f0802d3;
    public static int src_features_membership_assets_superdetailsuperx4 = 0x7f0802d4;
    public static int src_features_membership_assets_titleglow = 0x7f0802d5;
    public static int src_features_membership_assets_xkwdownloads = 0x7f0802d6;
    public static int src_features_membership_assets_xkwexams = 0x7f0802d7;
    public static int src_features_membership_assets_xkwmaterials = 0x7f0802d8;
    public static int src_features_membership_assets_xkwquestionbank = 0x7f0802d9;
    public static int src_features_membership_assets_xkwtabdownloads = 0x7f0802da;
    public static int src_features_membership_assets_xkwtabdownloadsselected = 0x7f0802db;
    public static int src_features_membership_assets_xkwtabexams = 0x7f0802dc;
    public static int src_features_membership_assets_xkwtabexamsselected = 0x7f0802dd;
    public static int src_features_membership_assets_xkwtabmaterials = 0x7f0802de;
    public static int src_features_membership_assets_xkwtabmaterialsselected = 0x7f0802df;
    public static int src_features_membership_assets_xkwtabquestionbank = 0x7f0802e0;
    public static int src_features_membership_assets_xkwtabquestionbankselected = 0x7f0802e1;
    public static int src_features_messages_assets_officialavatar = 0x7f0802e2;
    public static int src_features_profile_assets_bg = 0x7f0802e3;
    public static int src_features_profile_assets_coins_detailbackground = 0x7f0802e4;
    public static int src_features_profile_assets_memberapplication = 0x7f0802e5;
    public static int src_features_profile_assets_membersubjects = 0x7f0802e6;
    public static int src_features_profile_assets_membersuper = 0x7f0802e7;
    public static int src_features_seeding_assets_background = 0x7f0802e8;
    public static int src_features_seeding_assets_exampleprofile = 0x7f0802e9;
    public static int src_features_seeding_assets_examplework = 0x7f0802ea;
    public static int src_features_seeding_assets_herocloud = 0x7f0802eb;
    public static int src_features_seeding_assets_heroheading = 0x7f0802ec;
    public static int src_features_seeding_assets_heroperson = 0x7f0802ed;
    public static int src_features_seeding_assets_herotitle = 0x7f0802ee;
    public static int src_features_seeding_assets_step1 = 0x7f0802ef;
    public static int src_features_seeding_assets_step2 = 0x7f0802f0;
    public static int src_features_seeding_assets_step3 = 0x7f0802f1;
    public static int src_features_vocabulary_assets_recognitionleft = 0x7f0802f2;
    public static int src_features_vocabulary_assets_recognitionright = 0x7f0802f3;
    public static int src_features_vocabulary_assets_recognitionringouter = 0x7f0802f4;
    public static int src_features_vocabulary_assets_recognitionringtrack = 0x7f0802f5;
    public static int src_features_vocabulary_assets_recognitionstepfailed = 0x7f0802f6;
    public static int src_features_vocabulary_assets_recognitionsteppending = 0x7f0802f7;
    public static int src_features_vocabulary_assets_recognitionwave = 0x7f0802f8;
    public static int verify_logo = 0x7f080304;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120001;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f130021;
    public static int expo_runtime_version = 0x7f1300be;
    public static int expo_splash_screen_resize_mode = 0x7f1300bf;
    public static int expo_system_ui_user_interface_style = 0x7f1300c0;
    public static int react_native_dev_server_ip = 0x7f1301b7;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14028c;
  }

  public static final class xml {
    private xml() {}

    public static int umeng_file_paths = 0x7f160010;
  }
}
