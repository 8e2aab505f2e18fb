package com.quatelin.mobile;

public final class R {

    public static final class animator {
        public static final int card_flip_left_in = 2131034112;
        public static final int card_flip_left_out = 2131034113;
        public static final int card_flip_right_in = 2131034114;
        public static final int card_flip_right_out = 2131034115;
    }

    public static final class attr {
        public static final int actionButton = 2130772062;
        public static final int allowSingleTap = 2130772058;
        public static final int alwaysDrawBackground = 2130772017;
        public static final int animateOnClick = 2130772059;
        public static final int animationDuration = 2130771979;
        public static final int animationRepeateMode = 2130771978;
        public static final int aspectMode = 2130771984;
        public static final int autoCrop = 2130772009;
        public static final int bannerAnimation = 2130771977;
        public static final int bannerImage = 2130771976;
        public static final int barDrawable = 2130772042;
        public static final int bottomOffset = 2130772056;
        public static final int button = 2130772061;
        public static final int buttonBackground = 2130772022;
        public static final int buttonFontFamily = 2130772023;
        public static final int buttonPadding = 2130772027;
        public static final int buttonPaddingBottom = 2130772031;
        public static final int buttonPaddingLeft = 2130772028;
        public static final int buttonPaddingRight = 2130772030;
        public static final int buttonPaddingTop = 2130772029;
        public static final int buttonTextColor = 2130772024;
        public static final int buttonTextColorDisabled = 2130772025;
        public static final int buttonTextSize = 2130772026;
        public static final int centerText = 2130771971;
        public static final int containerColor = 2130772014;
        public static final int containerDrawable = 2130772041;
        public static final int containerWidth = 2130772010;
        public static final int content = 2130772053;
        public static final int direction = 2130771972;
        public static final int displayOrientation = 2130771992;
        public static final int distance = 2130771973;
        public static final int dropDownAnimationOff = 2130772033;
        public static final int dropDownAnimationOn = 2130772032;
        public static final int dropDownHeight = 2130772037;
        public static final int dropDownOrientation = 2130772035;
        public static final int dropDownStyle = 2130772036;
        public static final int duration = 2130771974;
        public static final int entriesArray = 2130772021;
        public static final int fastPictureSound = 2130772001;
        public static final int flashEnabled = 2130771997;
        public static final int flashMode = 2130771983;
        public static final int flashScreenOnPicture = 2130772002;
        public static final int flipped = 2130772049;
        public static final int floatingDropDownAnimationSet = 2130772038;
        public static final int focusEnabled = 2130771995;
        public static final int focusEndSound = 2130771999;
        public static final int focusStartSound = 2130771998;
        public static final int handle = 2130772051;
        public static final int horizontalGridAnimationOff = 2130772007;
        public static final int horizontalGridAnimationOn = 2130772005;
        public static final int itemLayout = 2130772018;
        public static final int itemLayoutTitleReference = 2130772020;
        public static final int justify = 2130772050;
        public static final int keepOrientation = 2130771996;
        public static final int markerProgress = 2130772012;
        public static final int markerVisible = 2130772016;
        public static final int max = 2130772040;
        public static final int maxZoom = 2130772044;
        public static final int minZoom = 2130772045;
        public static final int orientation = 2130772054;
        public static final int oversize = 2130772046;
        public static final int parent = 2130772004;
        public static final int pictureHeight = 2130771991;
        public static final int pictureMode = 2130771982;
        public static final int picturePreviewHeight = 2130771987;
        public static final int picturePreviewMode = 2130771980;
        public static final int picturePreviewWidth = 2130771986;
        public static final int pictureSound = 2130772000;
        public static final int pictureWidth = 2130771990;
        public static final int postPictureAnimation = 2130772003;
        public static final int preferredConfig = 2130771985;
        public static final int progress = 2130772039;
        public static final int progressColor = 2130772013;
        public static final int progressWidth = 2130772011;
        public static final int repeatCount = 2130771975;
        public static final int rotationAngle = 2130771968;
        public static final int rotationX = 2130771969;
        public static final int rotationY = 2130771970;
        public static final int secondaryHandle = 2130772052;
        public static final int selectedItemIndex = 2130772034;
        public static final int selectedItemLayout = 2130772019;
        public static final int sensitivity = 2130772047;
        public static final int speed = 2130772055;
        public static final int thumbVisible = 2130772015;
        public static final int topOffset = 2130772057;
        public static final int upsideDown = 2130772048;
        public static final int usesHandle = 2130772060;
        public static final int vertical = 2130772043;
        public static final int verticalGridAnimationOff = 2130772008;
        public static final int verticalGridAnimationOn = 2130772006;
        public static final int videoHeight = 2130771989;
        public static final int videoPreviewMode = 2130771981;
        public static final int videoWidth = 2130771988;
        public static final int zoomEnabled = 2130771993;
        public static final int zoomLevel = 2130771994;
    }

    public static final class dimen {
        public static final int facebook_button_height = 2131296257;
        public static final int facebook_padding = 2131296256;
    }

    public static final class drawable {
        public static final int cameraview_grid = 2130837566;
        public static final int close = 2130837567;
        public static final int facebook_action_btn = 2130837571;
        public static final int facebook_actionbutton = 2130837572;
        public static final int facebook_btn = 2130837573;
        public static final int facebook_button = 2130837574;
        public static final int facebook_icon = 2130837575;
    }

    public static final class id {
        public static final int ARGB_8888 = 2131623972;
        public static final int RGB_565 = 2131623973;
        public static final int actualSize = 2131623969;
        public static final int alwaysOn = 2131623965;
        public static final int auto = 2131623966;
        public static final int bar = 2131624075;
        public static final int bottom = 2131623974;
        public static final int bottomToTop = 2131623945;
        public static final int button = 2131624060;
        public static final int center = 2131623978;
        public static final int closestAspectToPictureGreaterThan = 2131623954;
        public static final int closestAspectToPictureLessThan = 2131623955;
        public static final int closestAspectToPreviewGreaterThan = 2131623963;
        public static final int closestAspectToPreviewLessThan = 2131623964;
        public static final int container = 2131624074;
        public static final int dropDown = 2131624061;
        public static final int dropDownList = 2131624062;
        public static final int exact = 2131623956;
        public static final int floating = 2131623976;
        public static final int highestResolution = 2131623957;
        public static final int horizontal = 2131623979;
        public static final int inPlace = 2131623977;
        public static final int left = 2131623949;
        public static final int leftToRight = 2131623946;
        public static final int lowestResolution = 2131623958;
        public static final int matchScreenHeight = 2131623970;
        public static final int matchScreenWidth = 2131623971;
        public static final int none = 2131623950;
        public static final int off = 2131623967;
        public static final int on = 2131623968;
        public static final int parentContainer = 2131624059;
        public static final int resolutionGreaterThanNearest = 2131623959;
        public static final int resolutionLessThanNearest = 2131623960;
        public static final int restart = 2131623952;
        public static final int reverse = 2131623953;
        public static final int right = 2131623951;
        public static final int rightToLeft = 2131623947;
        public static final int screenSizeGreaterThan = 2131623961;
        public static final int screenSizeLessThan = 2131623962;
        public static final int slidingmenumain = 2131624076;
        public static final int top = 2131623975;
        public static final int topToBottom = 2131623948;
        public static final int vertical = 2131623980;
    }

    public static final class integer {
        public static final int card_flip_time_full = 2131427328;
        public static final int card_flip_time_half = 2131427329;
    }

    public static final class layout {
        public static final int combobox = 2130903067;
        public static final int imageprogressbar = 2130903070;
        public static final int slidingmenumain = 2130903074;
    }

    public static final class string {
        public static final int fxr_syncadapter_scheduler_Provider = 2131361792;
    }

    public static final class style {
        public static final int DialogTheme = 2131230720;
        public static final int FacebookTheme = 2131230721;
        public static final int Facebook_ActionButton = 2131230723;
        public static final int Facebook_Button = 2131230722;
    }

    public static final class styleable {
        public static final int[] AngledTextView = {attr.rotationAngle, attr.rotationX, attr.rotationY, attr.centerText};
        public static final int AngledTextView_centerText = 3;
        public static final int AngledTextView_rotationAngle = 0;
        public static final int AngledTextView_rotationX = 1;
        public static final int AngledTextView_rotationY = 2;
        public static final int[] AnimatedSwipeExample = {attr.direction, attr.distance, attr.duration, attr.repeatCount};
        public static final int AnimatedSwipeExample_direction = 0;
        public static final int AnimatedSwipeExample_distance = 1;
        public static final int AnimatedSwipeExample_duration = 2;
        public static final int AnimatedSwipeExample_repeatCount = 3;
        public static final int[] Banner = {attr.bannerImage, attr.bannerAnimation, attr.animationRepeateMode, attr.animationDuration};
        public static final int Banner_animationDuration = 3;
        public static final int Banner_animationRepeateMode = 2;
        public static final int Banner_bannerAnimation = 1;
        public static final int Banner_bannerImage = 0;
        public static final int[] CameraView = {attr.picturePreviewMode, attr.videoPreviewMode, attr.pictureMode, attr.flashMode, attr.aspectMode, attr.preferredConfig, attr.picturePreviewWidth, attr.picturePreviewHeight, attr.videoWidth, attr.videoHeight, attr.pictureWidth, attr.pictureHeight, attr.displayOrientation, attr.zoomEnabled, attr.zoomLevel, attr.focusEnabled, attr.keepOrientation, attr.flashEnabled, attr.focusStartSound, attr.focusEndSound, attr.pictureSound, attr.fastPictureSound, attr.flashScreenOnPicture, attr.postPictureAnimation, attr.parent, attr.horizontalGridAnimationOn, attr.verticalGridAnimationOn, attr.horizontalGridAnimationOff, attr.verticalGridAnimationOff, attr.autoCrop};
        public static final int CameraView_aspectMode = 4;
        public static final int CameraView_autoCrop = 29;
        public static final int CameraView_displayOrientation = 12;
        public static final int CameraView_fastPictureSound = 21;
        public static final int CameraView_flashEnabled = 17;
        public static final int CameraView_flashMode = 3;
        public static final int CameraView_flashScreenOnPicture = 22;
        public static final int CameraView_focusEnabled = 15;
        public static final int CameraView_focusEndSound = 19;
        public static final int CameraView_focusStartSound = 18;
        public static final int CameraView_horizontalGridAnimationOff = 27;
        public static final int CameraView_horizontalGridAnimationOn = 25;
        public static final int CameraView_keepOrientation = 16;
        public static final int CameraView_parent = 24;
        public static final int CameraView_pictureHeight = 11;
        public static final int CameraView_pictureMode = 2;
        public static final int CameraView_picturePreviewHeight = 7;
        public static final int CameraView_picturePreviewMode = 0;
        public static final int CameraView_picturePreviewWidth = 6;
        public static final int CameraView_pictureSound = 20;
        public static final int CameraView_pictureWidth = 10;
        public static final int CameraView_postPictureAnimation = 23;
        public static final int CameraView_preferredConfig = 5;
        public static final int CameraView_verticalGridAnimationOff = 28;
        public static final int CameraView_verticalGridAnimationOn = 26;
        public static final int CameraView_videoHeight = 9;
        public static final int CameraView_videoPreviewMode = 1;
        public static final int CameraView_videoWidth = 8;
        public static final int CameraView_zoomEnabled = 13;
        public static final int CameraView_zoomLevel = 14;
        public static final int[] CircularProgressBar = {android.R.attr.gravity, android.R.attr.max, android.R.attr.progress, attr.containerWidth, attr.progressWidth, attr.markerProgress, attr.progressColor, attr.containerColor, attr.thumbVisible, attr.markerVisible, attr.alwaysDrawBackground};
        public static final int CircularProgressBar_alwaysDrawBackground = 10;
        public static final int CircularProgressBar_android_gravity = 0;
        public static final int CircularProgressBar_android_max = 1;
        public static final int CircularProgressBar_android_progress = 2;
        public static final int CircularProgressBar_containerColor = 7;
        public static final int CircularProgressBar_containerWidth = 3;
        public static final int CircularProgressBar_markerProgress = 5;
        public static final int CircularProgressBar_markerVisible = 9;
        public static final int CircularProgressBar_progressColor = 6;
        public static final int CircularProgressBar_progressWidth = 4;
        public static final int CircularProgressBar_thumbVisible = 8;
        public static final int[] ComboBox = {attr.itemLayout, attr.selectedItemLayout, attr.itemLayoutTitleReference, attr.entriesArray, attr.buttonBackground, attr.buttonFontFamily, attr.buttonTextColor, attr.buttonTextColorDisabled, attr.buttonTextSize, attr.buttonPadding, attr.buttonPaddingLeft, attr.buttonPaddingTop, attr.buttonPaddingRight, attr.buttonPaddingBottom, attr.dropDownAnimationOn, attr.dropDownAnimationOff, attr.selectedItemIndex, attr.dropDownOrientation, attr.dropDownStyle, attr.dropDownHeight, attr.floatingDropDownAnimationSet};
        public static final int ComboBox_buttonBackground = 4;
        public static final int ComboBox_buttonFontFamily = 5;
        public static final int ComboBox_buttonPadding = 9;
        public static final int ComboBox_buttonPaddingBottom = 13;
        public static final int ComboBox_buttonPaddingLeft = 10;
        public static final int ComboBox_buttonPaddingRight = 12;
        public static final int ComboBox_buttonPaddingTop = 11;
        public static final int ComboBox_buttonTextColor = 6;
        public static final int ComboBox_buttonTextColorDisabled = 7;
        public static final int ComboBox_buttonTextSize = 8;
        public static final int ComboBox_dropDownAnimationOff = 15;
        public static final int ComboBox_dropDownAnimationOn = 14;
        public static final int ComboBox_dropDownHeight = 19;
        public static final int ComboBox_dropDownOrientation = 17;
        public static final int ComboBox_dropDownStyle = 18;
        public static final int ComboBox_entriesArray = 3;
        public static final int ComboBox_floatingDropDownAnimationSet = 20;
        public static final int ComboBox_itemLayout = 0;
        public static final int ComboBox_itemLayoutTitleReference = 2;
        public static final int ComboBox_selectedItemIndex = 16;
        public static final int ComboBox_selectedItemLayout = 1;
        public static final int[] ImageProgressBar = {attr.progress, attr.max, attr.containerDrawable, attr.barDrawable, attr.vertical};
        public static final int ImageProgressBar_barDrawable = 3;
        public static final int ImageProgressBar_containerDrawable = 2;
        public static final int ImageProgressBar_max = 1;
        public static final int ImageProgressBar_progress = 0;
        public static final int ImageProgressBar_vertical = 4;
        public static final int[] InteractiveImageView = {attr.maxZoom, attr.minZoom};
        public static final int InteractiveImageView_maxZoom = 0;
        public static final int InteractiveImageView_minZoom = 1;
        public static final int[] ParallaxBackground = {attr.oversize, attr.sensitivity};
        public static final int ParallaxBackground_oversize = 0;
        public static final int ParallaxBackground_sensitivity = 1;
        public static final int[] ReorientedTextView = {attr.upsideDown, attr.flipped, attr.justify};
        public static final int ReorientedTextView_flipped = 1;
        public static final int ReorientedTextView_justify = 2;
        public static final int ReorientedTextView_upsideDown = 0;
        public static final int[] SlidingDrawer = {attr.handle, attr.secondaryHandle, attr.content, attr.orientation, attr.speed, attr.bottomOffset, attr.topOffset, attr.allowSingleTap, attr.animateOnClick, attr.usesHandle};
        public static final int SlidingDrawer_allowSingleTap = 7;
        public static final int SlidingDrawer_animateOnClick = 8;
        public static final int SlidingDrawer_bottomOffset = 5;
        public static final int SlidingDrawer_content = 2;
        public static final int SlidingDrawer_handle = 0;
        public static final int SlidingDrawer_orientation = 3;
        public static final int SlidingDrawer_secondaryHandle = 1;
        public static final int SlidingDrawer_speed = 4;
        public static final int SlidingDrawer_topOffset = 6;
        public static final int SlidingDrawer_usesHandle = 9;
    }

    public static final class xml {
        public static final int fxr_sync_scheduler_authenticator = 2131099648;
        public static final int fxr_sync_scheduler_syncadapter = 2131099649;
    }
}
