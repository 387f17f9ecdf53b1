/*
 * Standalone program that calls OrmLiteConfigUtil.writeConfigFile to write an ORMLite table
 * configuration file named ormlite_config.txt.
 */
package com.zenrarex.weatherlocker.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

  public static void main(String[] args) throws SQLException, IOException {
    writeConfigFile("ormlite_config.txt");
  }
}
