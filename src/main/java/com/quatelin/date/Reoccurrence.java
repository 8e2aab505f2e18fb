/*
 * Describes a repeating event as public fields: a start Calendar, a fixed step in milliseconds and
 * an occurrence count. setInterval, which the two-argument constructor also calls, turns a unit
 * and a count into that millisecond step.
 */
package com.quatelin.date;

import java.io.Serializable;
import java.util.Calendar;

/**
 * &lt;p&gt;
 * Class containing information about an event reoccurrence.
 * 
 */
public class Reoccurrence implements Serializable
{
// START OF CONSTANTS
  private static final long serialVersionUID = 4750192717624421982L;
// STOP OF CONSTANTS

  /**
   * &lt;p&gt;
   * Enum for defining the dates occurrence interval.
   */
  public enum Interval {
    MS, SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS
  }

  // START OF MEMBERS

  public Calendar first = null;
  /**
   * Both counts stay -1 until they are set.
   */
  public long interval = -1;
  public long occurrences = -1;

  // STOP OF MEMBERS

  public Reoccurrence ()
  {
    super ();
  }

  public Reoccurrence(Interval interval, long num)
  {
    super ();
    
    setInterval(interval, num);
  }

  public void setInterval (Interval interval, long num)
  {
    // A null unit throws NullPointerException here. Since num is a long, each product is computed
    // in long arithmetic.
    switch ( interval )
    {
      case MS:
      {
        this.interval = num;
        break;
      }
      case SECONDS:
      {
        this.interval = num * 1000;
        break;
      }
      case MINUTES:
      {
        this.interval = num * 1000 * 60;
        break;
      }
      case HOURS:
      {
        this.interval = num * 1000 * 60 * 60;
        break;
      }
      case DAYS:
      {
        this.interval = num * 1000 * 60 * 60 * 24;
        break;
      }
      case WEEKS:
      {
        this.interval = num * 1000 * 60 * 60 * 24 * 7;
        break;
      }
      // A month is taken as 30 days, so 2 MONTHS gives 2 * 2,592,000,000 = 5,184,000,000 ms.
      case MONTHS:
      {
        this.interval = num * 1000 * 60 * 60 * 24 * 30;
        break;
      }
      // A year is taken as 365 days, with no leap day.
      case YEARS:
      {
        this.interval = num * 1000 * 60 * 60 * 24 * 365;
        break;
      }
    }
  }
}
