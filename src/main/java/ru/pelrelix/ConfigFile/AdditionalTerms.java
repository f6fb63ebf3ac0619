package ru.pelrelix.ConfigFile;

/**
 * Класс описывающих параметры добавлемых к основноу значению если параметр имеет доп параметр
 * таких как зона и фаза
 */
public class AdditionalTerms {
    public int pos = 0;
    public int factor =0;
    public int val =0;
    /**
     * Arguments come in the order pos, val, factor, unlike the field order.
     */
    public AdditionalTerms( int pos, int val,int factor){
        this.pos = pos;
        this.factor = factor;
        this.val = val;
    }
}
