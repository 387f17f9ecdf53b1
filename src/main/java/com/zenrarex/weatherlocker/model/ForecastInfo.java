/*
 * Public-field data holder for a forecast payload. It holds current conditions with photos and
 * their authors, daily and hourly summaries, and precipitation values. Field names follow the
 * payload's snake_case keys, and every numeric reading is an int.
 */
package com.zenrarex.weatherlocker.model;

public class ForecastInfo {

  public Forecast forecast;

  public class Forecast {

    public Current current;

    public class Current {

      public int photo_type;
      public PhotoInfo[] photos;
      public int temp;
      public int temp_high;
      public int temp_low;
      public int condition;
      public int rain_rate;
      public String tz_offset;
    }

    public class PhotoInfo {

      public String source;
      public Author author;

      public class Author {

        public String name;
        public String page;
      }
    }

    public Summary[] daily;
    public Summary[] hourly;

    public class Summary {

      public int condition;
      public int temp_high;
      public int temp_low;
      public int temp;
    }

    public Precip[] precip;

    public class Precip {

      public int value;
    }
  }
}
