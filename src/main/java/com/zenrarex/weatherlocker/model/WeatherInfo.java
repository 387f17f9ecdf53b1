/*
 * Public-field holder for a weather payload: a metadata version string, plus current weather with
 * float temperatures, condition code, rain rate, photo type and photos. Each photo carries a
 * source, an aspect ratio and an author.
 */
package com.zenrarex.weatherlocker.model;

public class WeatherInfo {

  public Metadata metadata;

  public static class Metadata {

    public String version;
  }

  public Weather weather;

  public static class Weather {

    public int photo_type;
    public Photo[] photos;
    public float temp;
    public float temp_high;
    public float temp_low;
    public int conditions;
    public float rain_rate;

    public static class Photo {

      public String source;
      public float ratio;
      public Author author;

      public static class Author {

        public String name;
        public String page;
      }
    }

  }
}
