/*
 * Picks one size from an array of candidates by comparing areas (width times height) with the area
 * of a required size, or, in EXACT mode, by matching width and height. The nearest modes fall back
 * to HIGHEST or LOWEST when no candidate lies on the required side.
 */
package com.quatelin.mobile.utils;

import com.quatelin.gui.Dimension;

public class DimensionUtils {

  public enum SizeMode {
    EXACT, HIGHEST, LOWEST, LESSTHAN_NEAREST, GREATERTHAN_NEAREST
  }
  
  /**
   * Finds an optimal {@link Dimension} within <b>sizes</b> based on the supplied {@link SizeMode mode} 
   * @param mode
   * @param sizes
   * @param requirement
   * @return Optimal size based on input
   */
  public static Dimension getOptimalSize(SizeMode mode, Dimension[] sizes, Dimension requirement) {
    Dimension size = null;
    // A 640x480 requirement gives an area of 307200.
    int area = requirement.width * requirement.height;
    switch (mode) {
    // Keeps the smallest area not below the requirement: from 320x240, 800x600 and 1024x768, a
    // 640x480 requirement picks 800x600.
    case GREATERTHAN_NEAREST: {
      int min = Integer.MAX_VALUE;
      for (Dimension iSize : sizes) {
        if(iSize.width * iSize.height >= area && 
            iSize.width * iSize.height < min) {
          min = iSize.width * iSize.height;
          size = iSize;
        }
      }
      
      // Every candidate is smaller than required, so the largest one is returned instead.
      if(size == null) {
        return getOptimalSize(SizeMode.HIGHEST, sizes, requirement);
      }
      break;
    }
    case LESSTHAN_NEAREST: {
      int max = 0;
      for(Dimension iSize : sizes) {
        if(iSize.width * iSize.height <= area &&
            iSize.width * iSize.height > max)  {
          max = iSize.width * iSize.height;
          size = iSize;
        }
      }

      // Every candidate is larger than required, so the smallest one is returned instead.
      if(size == null) {
        return getOptimalSize(SizeMode.LOWEST, sizes, requirement);
      }
      
      break;
    }
    case HIGHEST: {
      // Starting at 0 means a zero-area candidate is never picked, and an empty array yields null.
      int max = 0;
      for (Dimension iSize : sizes) {
          if (iSize.width * iSize.height > max) {
            max = iSize.width * iSize.height;
            size = iSize;
          }
      }
      break;
    }
    case LOWEST: {
      int min = Integer.MAX_VALUE;
      for (Dimension iSize : sizes) {
          if (iSize.width * iSize.height < min) {
            min = iSize.width * iSize.height;
            size = iSize;
          }
      }
      break;
    }
    // Reached only for EXACT, which returns null when no candidate matches both width and height.
    default: {
      for (Dimension iSize : sizes) {
        if (iSize.width == requirement.width && iSize.height == requirement.height) {
          return iSize;
        }
      }
    }
    }// EOS

    return size;
  }
}
