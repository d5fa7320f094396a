// Stand-in for the ad service's ad request: carries nothing.
package com.google.ads;

public class AdRequest {
}
