/*
 * Holds fixed tables of attribute resource ids, one int array per set, several of them empty.
 */
package app.styleables;

/**
 * Abstract with only static fields, so it is used through the class name and never instantiated.
 */
public abstract class StyleableIds {

    /**
     * final fixes only the reference: the elements of any of these arrays can still be overwritten
     * at runtime, and every reader would then see the change.
     */
    public static final int[] attrsAlpha = {};

    /**
     * Values in each array run in ascending order. Code that reads entries by index depends on
     * that order, so inserting a value shifts every later index. The last two values here also
     * form attrsUniform.
     */
    public static final int[] attrsBravo = {
            16843072,
            2130903344,
            2130903623,
            2130903985,
            2130903993
    };

    public static final int[] attrsCharlie = {};

    public static final int[] attrsDelta = {};

    /**
     * Eleven consecutive values, so an entry's index equals its value minus the first value; for
     * example, index 4 holds 2130903206.
     */
    public static final int[] attrsEcho = {
            2130903202,
            2130903203,
            2130903204,
            2130903205,
            2130903206,
            2130903207,
            2130903208,
            2130903209,
            2130903210,
            2130903211,
            2130903212
    };

    public static final int[] attrsFoxtrot = {};

    public static final int[] attrsGolf = {
            2130903259,
            2130903262
    };

    public static final int[] attrsHotel = {
            2130903260,
            2130903790,
            2130903983
    };

    public static final int[] attrsIndia = {
            2130903143,
            2130903144
    };

    /**
     * Same single value as the first entry of attrsIndia.
     */
    public static final int[] attrsJuliett = {
            2130903143
    };

    public static final int[] attrsKilo = {
            16843017,
            16843264,
            2130903561
    };

    public static final int[] attrsLima = {
            2130903113,
            2130903114,
            2130903115,
            2130903116,
            2130903120
    };

    public static final int[] attrsMike = {
            16843296,
            16843916,
            2130903444,
            2130904010,
            2130904011,
            2130904012,
            2130904013
    };

    public static final int[] attrsNovember = {};

    public static final int[] attrsOscar = {
            16842766,
            2130903219,
            2130903982,
            2130904016
    };

    public static final int[] attrsPapa = {};

    public static final int[] attrsQuebec = {};

    public static final int[] attrsRomeo = {};

    public static final int[] attrsSierra = {};

    public static final int[] attrsTango = {
            2130903192,
            2130904257
    };

    /**
     * Equal to the last two entries of attrsBravo; 2130903985 also appears in attrsZulu.
     */
    public static final int[] attrsUniform = {
            2130903985,
            2130903993
    };

    public static final int[] attrsVictor = {
            2130904178,
            2130904179,
            2130904180,
            2130904181,
            2130904235,
            2130904236,
            2130904237
    };

    public static final int[] attrsWhiskey = {
            16843958,
            16844159,
            2130903736
    };

    /**
     * Shares its last two values with attrsWhiskey and its first value with attrsUpperJuliett.
     */
    public static final int[] attrsXray = {
            16842804,
            16844159,
            2130903736
    };

    public static final int[] attrsYankee = {
            2130903755,
            2130903757,
            2130903884,
            2130904063,
            2130904203
    };

    public static final int[] attrsZulu = {
            16843093,
            16843097,
            16843173,
            2130903758,
            2130903985
    };

    public static final int[] attrsUpperAlpha = {};

    public static final int[] attrsUpperBravo = {
            2130903790
    };

    public static final int[] attrsUpperCharlie = {
            2130903150
    };

    /**
     * Ten values with 2130903377 skipped. Through index 4, an entry equals 2130903372 plus its
     * index; from index 5 on, it is one higher, so index 5 holds 2130903378.
     */
    public static final int[] attrsUpperDelta = {
            2130903372,
            2130903373,
            2130903374,
            2130903375,
            2130903376,
            2130903378,
            2130903379,
            2130903380,
            2130903381,
            2130903382
    };

    public static final int[] attrsUpperEcho = {};

    public static final int[] attrsUpperFoxtrot = {};

    public static final int[] attrsUpperGolf = {};

    public static final int[] attrsUpperHotel = {
            2130904158
    };

    public static final int[] attrsUpperIndia = {};

    public static final int[] attrsUpperJuliett = {
            16842804,
            2130903466,
            2130903467
    };
}
