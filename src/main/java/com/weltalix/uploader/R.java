package com.weltalix.uploader;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main           = 2131492892;
        public static int activity_vendor         = 2131492893;
        public static int fragment_dashboard      = 2131492912;
        public static int fragment_products       = 2131492914;
        public static int fragment_videos         = 2131492916;
        public static int fragment_map            = 2131492913;
        public static int fragment_profile        = 2131492915;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu         = 2131623936;
        private menu() {}
    }

    public static final class id {
        // Phone / OTP / login / account registration
        public static int phoneInput              = 2131296626;
        public static int sendOtpButton           = 2131296701;
        public static int otpPromptText           = 2131296607;
        public static int otpInput                = 2131296605;
        public static int verifyOtpButton         = 2131296795;
        public static int changePhoneButton       = 2131296366;
        public static int passwordInput           = 2131296618;
        public static int passwordLoginButton     = 2131296619;
        public static int backToLoginFromReg      = 2131296340;
        public static int createAccountButton     = 2131296386;
        public static int regFirstNameInput       = 2131296663;
        public static int regLastNameInput        = 2131296664;
        public static int regPhoneInput           = 2131296666;
        public static int regPasswordInput        = 2131296665;
        public static int regConfirmPasswordInput = 2131296662;
        public static int doRegisterButton        = 2131296421;
        public static int backToLoginFromRegister = 2131296341;
        public static int otpSection              = 2131296608;
        public static int passwordMethodSection   = 2131296620;
        public static int registerSection         = 2131296667;
        public static int uploadSection           = 2131296792;
        // Registration
        public static int businessNameInput       = 2131296355;
        public static int categorySpinner         = 2131296358;
        public static int descriptionInput        = 2131296408;
        public static int createVendorButton      = 2131296387;
        public static int vendorInfoText          = 2131296794;
        public static int locationText            = 2131296501;
        public static int getLocationButton       = 2131296464;
        // Upload
        public static int recordButton            = 2131296660;
        public static int uploadButton            = 2131296791;
        // Shared
        public static int statusText              = 2131296731;
        public static int logoutButton            = 2131296506;
        public static int serverUrlInput          = 2131296702;
        public static int loginSection            = 2131296504;
        public static int otpMethodSection        = 2131296606;
        public static int tabOtpButton            = 2131296738;
        public static int tabPasswordButton       = 2131296739;
        public static int accountRegSection       = 2131296304;
        public static int accountRegStatus        = 2131296305;
        public static int loginStatus             = 2131296505;
        public static int otpStatus               = 2131296609;
        public static int registerStatus          = 2131296668;
        public static int tabFingerprintButton    = 2131296736;
        public static int activateFingerprintButton = 2131296324;

        // BottomNav
        public static int nav_dashboard           = 2131296569;
        public static int nav_products            = 2131296571;
        public static int nav_videos              = 2131296573;
        public static int nav_map                 = 2131296570;
        public static int nav_profile             = 2131296572;

        // Shared containers
        public static int fragmentContainer       = 2131296461;
        public static int progressBar             = 2131296655;
        public static int bottomNav               = 2131296348;

        // Dashboard
        public static int dashVendorName          = 2131296400;
        public static int dashCategory            = 2131296391;
        public static int dashStatus              = 2131296399;
        public static int dashSales               = 2131296398;
        public static int dashCommission          = 2131296392;
        public static int dashRating              = 2131296397;
        public static int dashVerification        = 2131296401;
        public static int dashGoProducts          = 2131296394;
        public static int dashGoVideos            = 2131296396;
        public static int dashGoMap               = 2131296393;
        public static int dashGoProfile           = 2131296395;

        // Products
        public static int toggleNewProductForm    = 2131296774;
        public static int newProductForm          = 2131296582;
        public static int prodName                = 2131296635;
        public static int prodCategory            = 2131296631;
        public static int prodPrice               = 2131296637;
        public static int prodUnit                = 2131296639;
        public static int prodStock               = 2131296638;
        public static int prodDescription         = 2131296632;
        public static int prodOrganic             = 2131296636;
        public static int prodLocal               = 2131296634;
        public static int saveProductButton       = 2131296677;
        public static int prodFormStatus          = 2131296633;
        public static int productListContainer    = 2131296640;
        public static int productsLoadingText     = 2131296641;

        // Videos
        public static int vidRecordButton         = 2131296798;
        public static int vidPickButton           = 2131296796;
        public static int vidUploadButton         = 2131296799;
        public static int vidUploadStatus         = 2131296800;
        public static int vidProgress             = 2131296797;
        public static int videoListContainer      = 2131296801;
        public static int videosLoadingText       = 2131296802;

        // Map
        public static int mapContainer            = 2131296508;
        public static int mapMyLocationButton     = 2131296509;
        public static int mapVendorCount          = 2131296510;
        public static int locationUpdateText      = 2131296503;
        public static int locationUpdateStatus    = 2131296502;
        public static int updateLocationButton    = 2131296790;

        // Profile
        public static int profBusinessName        = 2131296644;
        public static int profCategory            = 2131296645;
        public static int profBadge               = 2131296643;
        public static int profVendorId            = 2131296654;
        public static int profLocationText        = 2131296649;
        public static int profLocationStatus      = 2131296648;
        public static int profUpdateLocationButton= 2131296653;
        public static int profFingerprintCard     = 2131296646;
        public static int profActivateFingerprintButton = 2131296642;
        public static int profFingerprintStatus    = 2131296647;
        public static int profServerUrl           = 2131296652;
        public static int profSaveServerUrl       = 2131296651;
        public static int profLogoutButton        = 2131296650;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131755038;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        private style() {}
    }
}
