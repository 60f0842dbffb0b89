package com.facebook.animated.drawable;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int actualImageResource = 2130837542;
        public static int actualImageScaleType = 2130837543;
        public static int actualImageUri = 2130837544;
        public static int backgroundImage = 2130837562;
        public static int fadeDuration = 2130837639;
        public static int failureImage = 2130837640;
        public static int failureImageScaleType = 2130837641;
        public static int overlayImage = 2130837722;
        public static int placeholderImage = 2130837730;
        public static int placeholderImageScaleType = 2130837731;
        public static int pressedStateOverlayImage = 2130837737;
        public static int progressBarAutoRotateInterval = 2130837738;
        public static int progressBarImage = 2130837739;
        public static int progressBarImageScaleType = 2130837740;
        public static int retryImage = 2130837751;
        public static int retryImageScaleType = 2130837752;
        public static int roundAsCircle = 2130837754;
        public static int roundBottomEnd = 2130837755;
        public static int roundBottomLeft = 2130837756;
        public static int roundBottomRight = 2130837757;
        public static int roundBottomStart = 2130837758;
        public static int roundTopEnd = 2130837759;
        public static int roundTopLeft = 2130837760;
        public static int roundTopRight = 2130837761;
        public static int roundTopStart = 2130837762;
        public static int roundWithOverlayColor = 2130837763;
        public static int roundedCornerRadius = 2130837764;
        public static int roundingBorderColor = 2130837765;
        public static int roundingBorderPadding = 2130837766;
        public static int roundingBorderWidth = 2130837767;
        public static int viewAspectRatio = 2130837859;

        private attr() {
        }
    }

    public static final class id {
        public static int center = 2131165278;
        public static int centerCrop = 2131165279;
        public static int centerInside = 2131165280;
        public static int fitBottomStart = 2131165350;
        public static int fitCenter = 2131165351;
        public static int fitEnd = 2131165352;
        public static int fitStart = 2131165353;
        public static int fitXY = 2131165354;
        public static int focusCrop = 2131165355;
        public static int none = 2131165406;

        private id() {
        }
    }

    public static final class styleable {
        public static int GenericDraweeHierarchy_actualImageScaleType = 0;
        public static int GenericDraweeHierarchy_backgroundImage = 1;
        public static int GenericDraweeHierarchy_fadeDuration = 2;
        public static int GenericDraweeHierarchy_failureImage = 3;
        public static int GenericDraweeHierarchy_failureImageScaleType = 4;
        public static int GenericDraweeHierarchy_overlayImage = 5;
        public static int GenericDraweeHierarchy_placeholderImage = 6;
        public static int GenericDraweeHierarchy_placeholderImageScaleType = 7;
        public static int GenericDraweeHierarchy_pressedStateOverlayImage = 8;
        public static int GenericDraweeHierarchy_progressBarAutoRotateInterval = 9;
        public static int GenericDraweeHierarchy_progressBarImage = 10;
        public static int GenericDraweeHierarchy_progressBarImageScaleType = 11;
        public static int GenericDraweeHierarchy_retryImage = 12;
        public static int GenericDraweeHierarchy_retryImageScaleType = 13;
        public static int GenericDraweeHierarchy_roundAsCircle = 14;
        public static int GenericDraweeHierarchy_roundBottomEnd = 15;
        public static int GenericDraweeHierarchy_roundBottomLeft = 16;
        public static int GenericDraweeHierarchy_roundBottomRight = 17;
        public static int GenericDraweeHierarchy_roundBottomStart = 18;
        public static int GenericDraweeHierarchy_roundTopEnd = 19;
        public static int GenericDraweeHierarchy_roundTopLeft = 20;
        public static int GenericDraweeHierarchy_roundTopRight = 21;
        public static int GenericDraweeHierarchy_roundTopStart = 22;
        public static int GenericDraweeHierarchy_roundWithOverlayColor = 23;
        public static int GenericDraweeHierarchy_roundedCornerRadius = 24;
        public static int GenericDraweeHierarchy_roundingBorderColor = 25;
        public static int GenericDraweeHierarchy_roundingBorderPadding = 26;
        public static int GenericDraweeHierarchy_roundingBorderWidth = 27;
        public static int GenericDraweeHierarchy_viewAspectRatio = 28;
        public static int SimpleDraweeView_actualImageResource = 0;
        public static int SimpleDraweeView_actualImageScaleType = 1;
        public static int SimpleDraweeView_actualImageUri = 2;
        public static int SimpleDraweeView_backgroundImage = 3;
        public static int SimpleDraweeView_fadeDuration = 4;
        public static int SimpleDraweeView_failureImage = 5;
        public static int SimpleDraweeView_failureImageScaleType = 6;
        public static int SimpleDraweeView_overlayImage = 7;
        public static int SimpleDraweeView_placeholderImage = 8;
        public static int SimpleDraweeView_placeholderImageScaleType = 9;
        public static int SimpleDraweeView_pressedStateOverlayImage = 10;
        public static int SimpleDraweeView_progressBarAutoRotateInterval = 11;
        public static int SimpleDraweeView_progressBarImage = 12;
        public static int SimpleDraweeView_progressBarImageScaleType = 13;
        public static int SimpleDraweeView_retryImage = 14;
        public static int SimpleDraweeView_retryImageScaleType = 15;
        public static int SimpleDraweeView_roundAsCircle = 16;
        public static int SimpleDraweeView_roundBottomEnd = 17;
        public static int SimpleDraweeView_roundBottomLeft = 18;
        public static int SimpleDraweeView_roundBottomRight = 19;
        public static int SimpleDraweeView_roundBottomStart = 20;
        public static int SimpleDraweeView_roundTopEnd = 21;
        public static int SimpleDraweeView_roundTopLeft = 22;
        public static int SimpleDraweeView_roundTopRight = 23;
        public static int SimpleDraweeView_roundTopStart = 24;
        public static int SimpleDraweeView_roundWithOverlayColor = 25;
        public static int SimpleDraweeView_roundedCornerRadius = 26;
        public static int SimpleDraweeView_roundingBorderColor = 27;
        public static int SimpleDraweeView_roundingBorderPadding = 28;
        public static int SimpleDraweeView_roundingBorderWidth = 29;
        public static int SimpleDraweeView_viewAspectRatio = 30;

        public static int[] GenericDraweeHierarchy = {
                R.attr.actualImageScaleType, R.attr.backgroundImage,
                R.attr.fadeDuration, R.attr.failureImage,
                R.attr.failureImageScaleType, R.attr.overlayImage,
                R.attr.placeholderImage, R.attr.placeholderImageScaleType,
                R.attr.pressedStateOverlayImage, R.attr.progressBarAutoRotateInterval,
                R.attr.progressBarImage, R.attr.progressBarImageScaleType,
                R.attr.retryImage, R.attr.retryImageScaleType,
                R.attr.roundAsCircle, R.attr.roundBottomEnd,
                R.attr.roundBottomLeft, R.attr.roundBottomRight,
                R.attr.roundBottomStart, R.attr.roundTopEnd,
                R.attr.roundTopLeft, R.attr.roundTopRight,
                R.attr.roundTopStart, R.attr.roundWithOverlayColor,
                R.attr.roundedCornerRadius, R.attr.roundingBorderColor,
                R.attr.roundingBorderPadding, R.attr.roundingBorderWidth,
                R.attr.viewAspectRatio
        };
        public static int[] SimpleDraweeView = {
                R.attr.actualImageResource, R.attr.actualImageScaleType,
                R.attr.actualImageUri, R.attr.backgroundImage,
                R.attr.fadeDuration, R.attr.failureImage,
                R.attr.failureImageScaleType, R.attr.overlayImage,
                R.attr.placeholderImage, R.attr.placeholderImageScaleType,
                R.attr.pressedStateOverlayImage, R.attr.progressBarAutoRotateInterval,
                R.attr.progressBarImage, R.attr.progressBarImageScaleType,
                R.attr.retryImage, R.attr.retryImageScaleType,
                R.attr.roundAsCircle, R.attr.roundBottomEnd,
                R.attr.roundBottomLeft, R.attr.roundBottomRight,
                R.attr.roundBottomStart, R.attr.roundTopEnd,
                R.attr.roundTopLeft, R.attr.roundTopRight,
                R.attr.roundTopStart, R.attr.roundWithOverlayColor,
                R.attr.roundedCornerRadius, R.attr.roundingBorderColor,
                R.attr.roundingBorderPadding, R.attr.roundingBorderWidth,
                R.attr.viewAspectRatio
        };

        private styleable() {
        }
    }

}
