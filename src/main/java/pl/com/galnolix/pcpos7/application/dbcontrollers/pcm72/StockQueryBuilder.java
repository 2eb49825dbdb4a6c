/*
 * Builds the StanMag query on IsTw by joining magid and prRef.toString() into the text.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ProductRef2;

class StockQueryBuilder {
   
  public static String stockQuery(ProductRef2 prRef, Integer magid){
    return "SELECT StanMag FROM IsTw Where MagId="+magid+" AND TowId="+prRef.toString();
  }
}
