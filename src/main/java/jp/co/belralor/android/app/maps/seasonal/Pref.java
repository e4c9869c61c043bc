/*
 * Holds fixed lookup tables of Japanese prefectures grouped into eight regions. The regions map
 * gives each region ID from 0 to 7 its display name. Each areaN array lists the prefectures whose
 * regionID is N, and all collects those arrays so that all[k] is the group for region k. The
 * constructor is private, so the only Pref instances are the ones in these tables.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.util.SparseArray;

/**
 * 都道府県情報
 */
public class Pref {
  public final String name;
  public final String code;
  /**
   * Region this prefecture belongs to; it equals both its key in regions and the index of its
   * array in all.
   */
  public final int regionID;

  private Pref(final String name, final String code, final int regionID) {
    this.name = name;
    this.code = code;
    this.regionID = regionID;
  }

  /**
   * Keys run from 0 to 7 with no gaps. SeasonAreaAdapter uses list positions directly as keys, so
   * a gap or a shifted key would show the wrong name or no name.
   */
  public static SparseArray<String> regions = new SparseArray<String>() {
    {
      this.put(0, "北海道・東北");
      this.put(1, "関東");
      this.put(2, "北陸・甲信越");
      this.put(3, "東海");
      this.put(4, "関西");
      this.put(5, "中国");
      this.put(6, "四国");
      this.put(7, "九州・沖縄");
    }
  };

  public static final Pref[] area0 = {
      new Pref("北海道", "01", 0),
      new Pref("青森県", "02", 0),
      new Pref("岩手県", "03", 0),
      new Pref("宮城県", "04", 0),
      new Pref("秋田県", "05", 0),
      new Pref("山形県", "06", 0),
      new Pref("福島県", "07", 0)
  };

  /**
   * Entries are in display order, not code order: this array starts with code 13 and ends with 10.
   */
  public static final Pref[] area1 = {
      new Pref("東京都", "13", 1),
      new Pref("神奈川県", "14", 1),
      new Pref("埼玉県", "11", 1),
      new Pref("千葉県", "12", 1),
      new Pref("茨城県", "08", 1),
      new Pref("栃木県", "09", 1),
      new Pref("群馬県", "10", 1)
  };

  public static final Pref[] area2 = {
      new Pref("山梨県", "19", 2),
      new Pref("長野県", "20", 2),
      new Pref("新潟県", "15", 2),
      new Pref("富山県", "16", 2),
      new Pref("石川県", "17", 2),
      new Pref("福井県", "18", 2),
  };

  public static final Pref[] area3 = {
      new Pref("愛知県", "23", 3),
      new Pref("静岡県", "22", 3),
      new Pref("岐阜県", "21", 3),
      new Pref("三重県", "24", 3)
  };

  public static final Pref[] area4 = {
      new Pref("大阪府", "27", 4),
      new Pref("兵庫県", "28", 4),
      new Pref("京都府", "26", 4),
      new Pref("滋賀県", "25", 4),
      new Pref("奈良県", "29", 4),
      new Pref("和歌山県", "30", 4)
  };

  public static final Pref[] area5 = {
      new Pref("岡山県", "33", 5),
      new Pref("広島県", "34", 5),
      new Pref("鳥取県", "31", 5),
      new Pref("島根県", "32", 5),
      new Pref("山口県", "35", 5)
  };

  public static final Pref[] area6 = {
      new Pref("徳島県", "36", 6),
      new Pref("香川県", "37", 6),
      new Pref("愛媛県", "38", 6),
      new Pref("高知県", "39", 6)
  };

  public static final Pref[] area7 = {
      new Pref("福岡県", "40", 7),
      new Pref("佐賀県", "41", 7),
      new Pref("長崎県", "42", 7),
      new Pref("熊本県", "43", 7),
      new Pref("大分県", "44", 7),
      new Pref("宮崎県", "45", 7),
      new Pref("鹿児島県", "46", 7),
      new Pref("沖縄県", "47", 7)
  };

  /**
   * Order must follow region IDs, so that all[k] holds exactly the prefectures whose regionID is
   * k.
   */
  public static final Pref[][] all = {
      area0,
      area1,
      area2,
      area3,
      area4,
      area5,
      area6,
      area7
  };


}
