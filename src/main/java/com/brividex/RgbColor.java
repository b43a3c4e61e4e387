package com.brividex;

final class RgbColor {
    int red;
    int green;
    int blue;

}
