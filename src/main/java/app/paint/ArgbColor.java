/*
 * Holds one colour as separate red, green, blue and alpha ints, as a packed 0xAARRGGBB int and as
 * a java.awt.Color. Every setter rebuilds the packed value and the Color from the current fields,
 * so the three views stay in step. The four-argument colorFor composites this colour over a given
 * ARGB value, either plainly or with a multiply term. The two-argument colorFor instead steps a
 * given colour's hue, saturation and brightness by an amount scaled with this colour's alpha.
 */
package app.paint;

import java.awt.Color;

public class ArgbColor{
    /**
     * Channels are expected in 0..255: the Color constructor throws IllegalArgumentException for
     * red, green or blue outside that range, while alpha is packed into color unchecked.
     */
    int alpha, red, blue, green;
    int color;
    /**
     * Built from red, green and blue only, so it is opaque whatever alpha holds; getLighter and
     * getDarker derive from it.
     */
    Color wrappedColor;
	int flags;

    public ArgbColor (int red, int green, int blue,
					  int alpha) {
		setArgb (red, green, blue, alpha);
		flags = 0;
    }

    public void setRgb (int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		// Keeps the current alpha in the top byte; only the colour bits change.
		color = (this.alpha)<<24 | this.red<<16 | this.green<<8 | blue;
		wrappedColor = new Color (red, green, blue);
    }

    public void setArgb (int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		color = (this.alpha)<<24 | this.red<<16 | this.green<<8 | blue;
		wrappedColor= new Color(red, green, blue);
    }

    public void setAlpha (int alpha) {
		this.alpha = alpha;
		color = (this.alpha)<<24 | this.red<<16 | this.green<<8 | blue;
		wrappedColor = new Color (red, green, blue);
    }

    public int getRed () {
		return red;
    }

    public int getGreen () {
	return green;
    }

    public int getBlue () {
		return blue;
    }

    public int getAlpha () {
		return alpha;
    }

    public int getArgb () {
		return color;
    }

    public Color getColor () {
		return wrappedColor;
	}
	
	public Color getLighter () {
		return wrappedColor.brighter();
	}
	
	public Color getDarker () {
		return wrappedColor.darker();
	}
	
	public int colorFor (int argb, int adjustment, int blendMode) {
		int i;
		int blendedAlpha;
		int blendedRgb;
		int ga=this.alpha;

		if (adjustment == 1)
		    ga = this.alpha;
		int sa = ((argb >> 24) & 0xff);
		// Combined alpha times 255, from 255*(ga+sa) - ga*sa; ga 255 and sa 128 give 97665 - 32640
		// = 65025, which is 255 after the final division.
		blendedAlpha = (255 * (ga + sa) - ga * sa);
		blendedRgb = 0;
		if (blendedAlpha > 0) {
		    // Walks the red, green and blue bytes at shifts 16, 8 and 0; when both alphas are zero
		    // the loop is skipped and the result is 0.
		    for (i = 16; i >= 0; i -= 8) {
				int c1 = (color >> i) &0xff;
				int c2 = (argb  >> i) & 0xff;
				if (blendMode == 0) {
				    // Source-over with this colour on top: c1*ga*255 plus c2*sa*(255-ga), divided
				    // by the combined alpha.
				    c1 = (255 * (c2 * sa + c1 * ga) - sa * ga * c2) / blendedAlpha;
				} else {
				    // Adds a multiply term sa*ga*c1*c2/255 to each colour weighted by the other's
				    // missing alpha; when the test expression is zero, as with both channels at
				    // 255, c2 is used as is.
				    if (65025 * (c1 - c2) + sa * ga * (c2 - 255) != 0) {
						c1 = (c2 * sa * (255- ga) + c1 * ga * (255 - sa) + sa * ga * c2 * c1 / 255) / blendedAlpha & 0xff ;
				    } else {
						c1 = c2;
				    }
				}
				blendedRgb |= (c1 << i);
		    }
		}
		if (blendedAlpha != 0 && sa != 0) {
		    // When the combined alpha barely exceeds 255*sa, 255 is added so the division rounds
		    // up by one; ga 0 and sa 128 give 32640, raised to 32895, hence alpha 129.
		    if ((blendedAlpha - 255 * sa ) < 255 && (sa < 255))
		        blendedAlpha += 255; 
		}
		blendedAlpha /= 255;
		return ((blendedAlpha << 24) | blendedRgb);		
	}
	
	/**
	 * Nudges the hue, saturation and brightness of the given colour by a small
	 * step scaled with this colour's alpha; the alpha of the given colour is kept.
	 */	
    public int colorFor (int argb, int direction) {
		float [] hsb = new float[3];
		Color.RGBtoHSB((argb>>16)&0xff,(argb>>8)&0xff,argb&0xff,hsb);
		float sInc=0,bInc=0,hInc=0;
		// Alpha 255 gives 0.0102; any alpha under 250 falls to the 0.01 floor.
		float rateOfChange = (float)alpha/25000;
		if (rateOfChange < 0.01F)
			rateOfChange = 0.01F;
		// Direction 0 brightens and desaturates; any other value darkens and saturates.
		if (direction == 0) {
			if (hsb[1] == 1) {	// fully saturated: pull hue toward the nearest target hue
				if (hsb[0] < .18 && hsb[0] > .14) {
					hInc = (.16F - hsb[0])*rateOfChange*2;
				} else if (hsb[0] < .52 && hsb[0] > .48) {
					hInc = (.50F - hsb[0])*rateOfChange*2;					
				} else if  (hsb[0] < .84 && hsb[0] > .80) {
					hInc = (.82F - hsb[0])*rateOfChange*2;					
				} 
				// Saturation is exactly 1 in this branch, so this is zero and the next test
				// replaces it with -0.01.
				sInc = -(1 - hsb[1])*rateOfChange/2;
				if (sInc == 0)
					sInc = -.01F;
			} else {
				sInc = (0 - hsb[1])*rateOfChange;
			}
			bInc = (1- hsb[2])*rateOfChange;	// raise brightness
		} else {
			if (hsb[2] > .8) {
				if (hsb[0] < .02) {
					hInc = (0 - hsb[0])*rateOfChange*2;
				} else if (hsb[0]>.98) {
					hInc = (1F - hsb[0])*rateOfChange*2;
				} else if  (hsb[0] < .35 && hsb[0] > .31) {
					hInc = (.33F - hsb[0])*rateOfChange*2;				
				} else	if  (hsb[0] < .68 && hsb[0] > .64) {
					hInc = (.66F - hsb[0])*rateOfChange*2;				
				}
				bInc = -.005F;	// already bright: darken slightly
				sInc = (1 - hsb[1])*rateOfChange*3;
			} else {	
				bInc = (0 - hsb[2])*rateOfChange;	// toward black
				sInc = (1 - hsb[1])*rateOfChange;
			}		
		}
		// Non-zero saturation and brightness steps smaller than 0.005 are widened to 0.005; any
		// non-zero hue step is set to exactly 0.005 in size, so hue targets are approached 0.005
		// at a time.
		if (sInc < .005 && sInc > 0)
			sInc = .005F;
		else if (sInc < 0 && sInc > -.005)
			sInc = -.005F;
		if (bInc < .005 && bInc > 0)
			bInc = .005F;
		else if (bInc < 0 && bInc > -.005)
			bInc = -.005F;
		if (hInc > 0)
			hInc = .005F;
		else if (hInc < 0)
			hInc = -.005F;
		hsb[0] =  hsb[0] + hInc;
			if (hsb[0] < 0) hsb[0] = 0; 
			else if (hsb[0] > 1) hsb[0] = 1;
		hsb[1] = hsb[1] + sInc;
			if (hsb[1] < 0) hsb[1] = 0; 
			else if (hsb[1] > 1) hsb[1] = 1;
		hsb[2] = hsb[2] + bInc;
			if (hsb[2] > 1) hsb[2] = 1;
			else if (hsb[2] < 0) hsb[2] = 0;
		Color wrapper = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);
		// Each sum such as r + (newR - r) reduces to the HSB colour's channel, masked into place
		// beside the kept alpha byte.
		return ((argb&0xFF000000) | ((((argb>>16)&0xff)+ (wrapper.getRed() - ((argb>>16) &0xff)))<<16&0xff0000) 
									| ((((argb>>8)&0xff)+ (wrapper.getGreen() - ((argb>>8) &0xff)))<<8&0xff00) 
									| ((argb & 0xFF)+(wrapper.getBlue() - ((argb) &0xff)) & 0xff));
    }

}
