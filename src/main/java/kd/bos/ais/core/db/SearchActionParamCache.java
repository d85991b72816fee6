/*
 * Saves and restores search action parameters in a page cache, one entry per kind and uuid. Each
 * setter serializes its parameter to JSON under a key made of a kind prefix and the uuid. The
 * matching getter reads that key and parses the value back into the same type; the Qing card
 * parameter is stored as raw text instead. A getter must be given the same page cache and uuid its
 * setter used.
 */
package kd.bos.ais.core.db;

import java.util.List;

import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

public class SearchActionParamCache {

  private SearchActionParamCache() {

  }

  public static ShowBillFormParam getShowBillFormParam(IPageCache pageCache, String uuid) {
    String value = pageCache.get(getKeyOfShowBillFormParam(uuid));
    return SerializationUtils.fromJsonString(value, ShowBillFormParam.class);

  }

  /**
   * Setting again under the same uuid replaces the stored value.
   */
  public static void setShowBillFormParam(IPageCache pageCache, String uuid, ShowBillFormParam param) {
    pageCache.put(getKeyOfShowBillFormParam(uuid), SerializationUtils.toJsonString(param));
  }

  /**
   * Distinct prefixes keep different kinds under the same uuid apart; e.g. uuid "u1" gives
   * "showBillForm.u1" here and "showAppMenu.u1" for a menu parameter.
   */
  private static String getKeyOfShowBillFormParam(String uuid) {
    return "showBillForm." + uuid;
  }

  public static ShowBillListByPkidParam getShowBillListByPkidParam(IPageCache pageCache, String uuid) {
    String value = pageCache.get(getKeyOfShowBillListByPkidParam(uuid));
    return SerializationUtils.fromJsonString(value, ShowBillListByPkidParam.class);
  }

  public static void setShowBillListByPkidParam(IPageCache pageCache, String uuid, ShowBillListByPkidParam param) {
    pageCache.put(getKeyOfShowBillListByPkidParam(uuid), SerializationUtils.toJsonString(param));
  }

  private static String getKeyOfShowBillListByPkidParam(String uuid) {
    return "showBillListByPkid." + uuid;
  }


  public static ShowBillListByFilterParam getShowBillListByFilterParam(IPageCache pageCache, String uuid) {
    String value = pageCache.get(getKeyOfShowBillListByFilterParam(uuid));
    return SerializationUtils.fromJsonString(value, ShowBillListByFilterParam.class);
  }

  public static void setShowBillListByFilterParam(IPageCache pageCache, String uuid, ShowBillListByFilterParam param) {
    pageCache.put(getKeyOfShowBillListByFilterParam(uuid), SerializationUtils.toJsonString(param));
  }

  private static String getKeyOfShowBillListByFilterParam(String uuid) {
    return "showBillListByFilter." + uuid;
  }


  public static ShowAppMenuParam getShowAppMenuParam(IPageCache pageCache, String uuid) {
    String value = pageCache.get(getKeyOfShowAppMenuParam(uuid));
    return SerializationUtils.fromJsonString(value, ShowAppMenuParam.class);
  }

  public static void setShowAppMenuParam(IPageCache pageCache, String uuid, ShowAppMenuParam param) {
    pageCache.put(getKeyOfShowAppMenuParam(uuid), SerializationUtils.toJsonString(param));
  }

  private static String getKeyOfShowAppMenuParam(String uuid) {
    return "showAppMenu." + uuid;
  }


  /**
   * Stored and returned as given, with no JSON conversion, unlike the other kinds.
   */
  public static String getShowQingCardParam(IPageCache pageCache, String uuid) {
    return pageCache.get(getKeyOfShowQingCardParam(uuid));
  }

  public static void setShowQingCardParam(IPageCache pageCache, String uuid, String param) {
    pageCache.put(getKeyOfShowQingCardParam(uuid), param);
  }

  /**
   * The getter and setter build the key through this same helper, so the two always match despite
   * the prefix's different capitalization.
   */
  private static String getKeyOfShowQingCardParam(String uuid) {
    return "ShowQingCardParam." + uuid;
  }

  /**
   * Parsed as a JSON array of ShowQingCardParam; the setter writes the whole list as one entry, so
   * a later set replaces the earlier list.
   */
  public static List<ShowQingCardParam> getShowQingCardListParam(IPageCache pageCache, String uuid) {
    String value = pageCache.get(getKeyOfShowQingCardListParam(uuid));
    return SerializationUtils.fromJsonStringToList(value, ShowQingCardParam.class);
  }

  public static void setShowQingCardListParam(IPageCache pageCache, String uuid, List<ShowQingCardParam> params) {
    pageCache.put(getKeyOfShowQingCardListParam(uuid), SerializationUtils.toJsonString(params));
  }

  private static String getKeyOfShowQingCardListParam(String uuid) {
    return "ShowQingCardListParam." + uuid;
  }

}
