// Stand-in for the Audience Network SDK's Ad (not the real SDK): the type every ad callback passes.
package com.facebook.ads;

public interface Ad {
}
