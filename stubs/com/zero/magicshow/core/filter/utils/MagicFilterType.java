// Stand-in for MagicShow's MagicFilterType (the values the app uses).
package com.zero.magicshow.core.filter.utils;

public enum MagicFilterType { BRIGHTNESS, CONTRAST, EXPOSURE, HUE, SATURATION, SHARPEN, IMAGE_ADJUST }
