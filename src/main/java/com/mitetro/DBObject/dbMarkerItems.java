/*
 * Stores garage records in the MarkerItems table through ActiveAndroid and turns their prices into
 * display text. The addAll methods copy MarkerItems beans or a JSON array into rows inside one
 * transaction, and the JSON path keeps each element's raw text in json_string. updateGarageById
 * changes a stored row's in_wishlist value, and the query methods mirror those of dbClusterItems.
 * getPriceTypeByFilterType picks which of the hourly, daily or monthly prices applies to a filter.
 * getPreferredPriceValue and getPreferredPriceType turn that choice into a formatted amount and a
 * string resource.
 */
package com.mitetro.DBObject;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.mitetro.Beans.MarkerItems;
import com.mitetro.Beans.Money;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@Table(name = "MarkerItems")
public class dbMarkerItems extends Model
{

    /**
     * Unique with REPLACE: importing a garage whose _Id is already stored replaces the whole row,
     * so values such as in_wishlist take whatever the new row carries.
     */
    @Column(name = "_Id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String _Id = "";

    @Column(name = "Title")
    private String Title = "";

    @Column(name = "Detail")
    private String Detail = "";

    /**
     * The three Enabled flags are unboxed in getPriceTypeByFilterType, so they must be non-null
     * before it or the price methods are called.
     */
    @Column(name = "EnabledHourly")
    private Boolean EnabledHourly;

    @Column(name = "EnabledDaily")
    private Boolean EnabledDaily;

    @Column(name = "EnabledMonthly")
    private Boolean EnabledMonthly;

    /**
     * Price is the hourly amount: the price methods use it for HOURLY and for the empty type.
     */
    @Column(name = "Price")
    private Double Price = 0.0;

    @Column(name = "PriceDaily")
    private Double PriceDaily = 0.0;

    @Column(name = "PriceMonthly")
    private Double PriceMonthly = 0.0;

    @Column(name = "Currency")
    private String Currency = "";

    @Column(name = "Image")
    private String Image = "";

    /**
     * Kept as text; the JSON import stores String.valueOf of a number, e.g. 4.5 becomes "4.5".
     */
    @Column(name = "Rating")
    private String Rating = "";

    @Column(name = "latitude")
    private Double latitude = 0.0;

    @Column(name = "longitude")
    private Double longitude = 0.0;

    @Column(name = "distance")
    private Double distance = 0.0;

    @Column(name = "restrictions")
    private String restrictions = "";

    @Column(name = "timezone")
    private String timezone;

    /**
     * Full text of the JSON element the row came from; only the JSON import sets it.
     */
    @Column(name = "json_string")
    private String json_string;

    /**
     * Held as an int; the JSON import writes 0, and updateGarageById sets it from parsed text.
     */
    @Column(name = "in_wishlist")
    private int in_wishlist;

    @Column(name = "cal_av")
    private boolean cal_av;

    @Column(name = "res_av")
    private boolean res_av;

    /**
     * Comma-wrapped list built by the JSON import, e.g. amenities ["a", "b"] give ",a,b,", so
     * every entry, first and last included, sits between two commas.
     */
    @Column(name = "list_amenities")
    private String list_amenities;

    @Column(name = "garage_type")
    private String garage_type;

    @Column(name = "leasable")
    private Boolean leasable;

    /**
     * ActiveAndroid needs this no-argument constructor to build rows loaded by its queries.
     */
    public dbMarkerItems()
    {
        super();
    }

    /**
     * Leaves json_string, in_wishlist, cal_av, res_av, garage_type and leasable at their defaults:
     * null, 0, false, false, null and null.
     */
    public dbMarkerItems(String _Id,
                         String Title,
                         String Detail,
                         Boolean EnabledHourly,
                         Boolean EnabledDaily,
                         Boolean EnabledMonthly,
                         Double Price,
                         Double PriceDaily,
                         Double PriceMonthly,
                         String Currency,
                         String Image,
                         String Rating,
                         Double latitude,
                         Double longitude,
                         Double distance,
                         String restrictions,
                         String timezone,
                         String list_amenities)
    {
        super();
        this._Id = _Id;
        this.Title = Title;
        this.Detail = Detail;
        this.EnabledHourly = EnabledHourly;
        this.EnabledDaily = EnabledDaily;
        this.EnabledMonthly = EnabledMonthly;
        this.Price = Price;
        this.PriceDaily = PriceDaily;
        this.PriceMonthly = PriceMonthly;
        this.Currency = Currency;
        this.Image = Image;
        this.Rating = Rating;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.restrictions = restrictions;
        this.timezone = timezone;
        this.list_amenities = list_amenities;
    }

    public static void addAll(ArrayList<MarkerItems> markersArray)
    {

        int count = markersArray.size();

        // One transaction covers the batch; a throw from parsing or saving leaves before
        // setTransactionSuccessful, so endTransaction drops every row of it.
        ActiveAndroid.beginTransaction();
        try
        {
            for (int i = 0; i < count; i++)
            {
                dbMarkerItems markers = new dbMarkerItems();
                markers._Id = markersArray.get(i).getId();
                markers.Title = markersArray.get(i).getTitle();
                markers.Detail = markersArray.get(i).getDetail();
                markers.EnabledHourly = markersArray.get(i).getEnabledHourly();
                markers.EnabledDaily = markersArray.get(i).getEnabledDaily();
                markers.EnabledMonthly = markersArray.get(i).getEnabledMonthly();
                markers.Price = markersArray.get(i).getPrice();
                markers.PriceDaily = markersArray.get(i).getPriceDaily();
                markers.PriceMonthly = markersArray.get(i).getPriceMonthly();
                markers.Currency = markersArray.get(i).getCurrency();
                markers.Image = markersArray.get(i).getImage();
                markers.Rating = markersArray.get(i).getRating();
                // The bean keeps coordinates as text, which is parsed here; text that is not a
                // number throws NumberFormatException and drops the batch.
                markers.latitude = Double.parseDouble(markersArray.get(i).getLatitude());
                markers.longitude = Double.parseDouble(markersArray.get(i).getLongitude());
                markers.distance = markersArray.get(i).getDistance();
                markers.restrictions = markersArray.get(i).getRestrictions();
                // This path sets no json_string, amenities, wishlist, availability, type or
                // leasable values, so they stay at their defaults.
                markers.timezone = markersArray.get(i).getTimezone();
                markers.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    public static void addAll(JSONArray response)
    {

        int count = response.length();

        ActiveAndroid.beginTransaction();
        try
        {
            // An exception in any element is caught here, after the loop is left, so
            // setTransactionSuccessful is skipped and no row of the array is kept; the error is
            // only printed.
            try
            {
                for (int i = 0; i < count; i++)
                {
                    dbMarkerItems markers = new dbMarkerItems();
                    markers.setJson_string(response.getJSONObject(i).toString());
                    markers._Id = response.getJSONObject(i).getString("id");
                    // Title and Detail both take the address.
                    markers.Title = response.getJSONObject(i).getString("address");
                    markers.Detail = response.getJSONObject(i).getString("address");
                    markers.EnabledHourly = response.getJSONObject(i).getBoolean("enabled_hourly");
                    markers.EnabledDaily = response.getJSONObject(i).getBoolean("enabled_daily");
                    markers.EnabledMonthly = response.getJSONObject(i).getBoolean("enabled_monthly");
                    // Prices arrive as JSON strings and are parsed, e.g. "2.50" becomes 2.5; a
                    // non-numeric value aborts the import.
                    markers.Price = Double.parseDouble(response.getJSONObject(i).getString("price"));
                    markers.PriceDaily = Double.parseDouble(response.getJSONObject(i).getString("price_daily"));
                    markers.PriceMonthly = Double.parseDouble(response.getJSONObject(i).getString("price_monthly"));
                    markers.Currency = response.getJSONObject(i).getString("currency");

                    // Image falls back to an empty string when images is missing or empty, or its
                    // first entry has no small key.
                    try
                    {
                        markers.Image = response.getJSONObject(i).getJSONArray("images").getJSONObject(0).getString("small");
                    }
                    catch (Exception ex)
                    {
                        markers.Image = "";
                    }

                    markers.Rating = String.valueOf(response.getJSONObject(i).getDouble("rating"));
                    markers.latitude = response.getJSONObject(i).getDouble("latitude");
                    markers.longitude = response.getJSONObject(i).getDouble("longitude");
                    markers.distance = response.getJSONObject(i).getDouble("distance");
                    markers.distance = response.getJSONObject(i).getDouble("distance");
                    // res_av and cal_av are required booleans; a missing key aborts the whole
                    // import.
                    markers.res_av = response.getJSONObject(i).getBoolean("res_av");
                    markers.cal_av = response.getJSONObject(i).getBoolean("cal_av");
                    // Amenities are optional: a failure is printed and the row is still saved. If
                    // the error comes after list_amenities was set to a comma, it keeps the
                    // entries read so far. If extra_data or amenities is missing, it stays null.
                    try
                    {
                        JSONArray auxArr = response.getJSONObject(i).getJSONObject("extra_data").getJSONArray("amenities");
                        int auxArrLength = auxArr.length();
                        markers.list_amenities = ",";

                        for (int j = 0; j < auxArrLength; j++)
                        {
                            markers.list_amenities += auxArr.getString(j) + ",";
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    markers.restrictions = "";
                    markers.timezone = "";
                    markers.in_wishlist = 0;
                    // type and leasable are required, and their absence aborts the import like the
                    // other keys.
                    markers.garage_type = response.getJSONObject(i).getString("type");
                    markers.leasable = response.getJSONObject(i).getBoolean("leasable");
                    markers.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
        Utils.log("Garage finish addAll");
    }

    public static void deleteAll()
    {
        // Clears the table by its @Table name without loading rows.
        SQLiteUtils.execSql("DELETE FROM MarkerItems");
    }

    public static void updateGarageById(String _Id, String column, String value)
    {
        try
        {
            // If no row matches, marker is null and the save below throws; that exception, like a
            // non-numeric value, is caught and only printed.
            dbMarkerItems marker = new Select()
                    .from(dbMarkerItems.class)
                    .where("_Id=?", _Id)
                    .executeSingle();

            // in_wishlist is the only column handled; any other column name saves the row
            // unchanged.
            if (column.equals("in_wishlist"))
            {
                int auxValue = Integer.parseInt(value);
                marker.in_wishlist = auxValue;
            }

            marker.save();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    public static dbMarkerItems getGarageById(String _Id)
    {
        // _Id is unique, so this yields at most one row.
        dbMarkerItems marker = new Select()
                .from(dbMarkerItems.class)
                .where("_Id=?", _Id)
                .executeSingle();
        return marker;
    }

    public static List<dbMarkerItems> getAll()
    {
        return new Select()
                .from(dbMarkerItems.class)
                .execute();
    }

    public static List<dbMarkerItems> getAllByDistance(LatLng northeast, LatLng southwest, String where)
    {
        // Same box filter as in dbClusterItems: where must be non-null, an empty string means no
        // extra condition, and each southwest value must not exceed its northeast value for
        // BETWEEN to match.
        if (!where.equals(""))
            where = where + " AND ";

        where = where + " (latitude BETWEEN " + southwest.latitude + " AND " + northeast.latitude + ")" +
                " AND (longitude BETWEEN " + southwest.longitude + " AND " + northeast.longitude + ") ";

        return new Select()
                .from(dbMarkerItems.class)
                .where(where)
                .execute();
    }

    public static List<dbMarkerItems> getAllByFilter(String where)
    {
        // Non-empty text is padded with spaces and becomes the whole WHERE clause.
        if (!where.equals(""))
            where = " " + where + " ";

        return new Select()
                .from(dbMarkerItems.class)
                .where(where)
                .execute();
    }

    public String get_Id()
    {
        return _Id;
    }

    public void set_Id(String _Id)
    {
        this._Id = _Id;
    }

    public String getTitle()
    {
        return Title;
    }

    public void setTitle(String title)
    {
        Title = title;
    }

    public String getDetail()
    {
        return Detail;
    }

    public void setDetail(String detail)
    {
        Detail = detail;
    }

    public Double getPrice()
    {
        return Price;
    }

    public void setPrice(Double price)
    {
        Price = price;
    }

    public Double getPriceDaily()
    {
        return PriceDaily;
    }

    public void setPriceDaily(Double priceDaily)
    {
        PriceDaily = priceDaily;
    }

    public Double getPriceMonthly()
    {
        return PriceMonthly;
    }

    public void setPriceMonthly(Double priceMonthly)
    {
        PriceMonthly = priceMonthly;
    }

    public String getImage()
    {
        return Image;
    }

    public void setImage(String image)
    {
        Image = image;
    }

    public String getRating()
    {
        return Rating;
    }

    public void setRating(String rating)
    {
        Rating = rating;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public Double getDistance()
    {
        return distance;
    }

    public void setDistance(Double distance)
    {
        this.distance = distance;
    }

    public String getRestrictions()
    {
        return restrictions;
    }

    public void setRestrictions(String restrictions)
    {
        this.restrictions = restrictions;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public void setTimezone(String timezone)
    {
        this.timezone = timezone;
    }

    public String getJson_string()
    {
        return json_string;
    }

    public void setJson_string(String json_string)
    {
        this.json_string = json_string;
    }

    public int getIn_wishlist()
    {
        return in_wishlist;
    }

    public void setIn_wishlist(int in_wishlist)
    {
        this.in_wishlist = in_wishlist;
    }

    public boolean isCal_av()
    {
        return cal_av;
    }

    public void setCal_av(boolean cal_av)
    {
        this.cal_av = cal_av;
    }

    public boolean isRes_av()
    {
        return res_av;
    }

    public void setRes_av(boolean res_av)
    {
        this.res_av = res_av;
    }

    public String getList_amenities()
    {
        return list_amenities;
    }

    public void setList_amenities(String list_amenities)
    {
        this.list_amenities = list_amenities;
    }

    public String getGarage_type()
    {
        return garage_type;
    }

    public void setGarage_type(String garage_type)
    {
        this.garage_type = garage_type;
    }

    public Boolean getLeasable()
    {
        return leasable;
    }

    public void setLeasable(Boolean leasable)
    {
        this.leasable = leasable;
    }

    public Boolean getEnabledHourly()
    {
        return EnabledHourly;
    }

    public void setEnabledHourly(Boolean enabledHourly)
    {
        EnabledHourly = enabledHourly;
    }

    public Boolean getEnabledDaily()
    {
        return EnabledDaily;
    }

    public void setEnabledDaily(Boolean enabledDaily)
    {
        EnabledDaily = enabledDaily;
    }

    public Boolean getEnabledMonthly()
    {
        return EnabledMonthly;
    }

    public void setEnabledMonthly(Boolean enabledMonthly)
    {
        EnabledMonthly = enabledMonthly;
    }

    public String getPriceTypeByFilterType(String filterType)
    {
        // Each filter has its own order of preference, and the first enabled period wins.
        // FILTER_DATE_MONTHLY tries MONTHLY, DAILY, HOURLY; FILTER_DATE_DIARY tries DAILY, HOURLY,
        // MONTHLY; any other value tries HOURLY, DAILY, MONTHLY. E.g. FILTER_DATE_DIARY with daily
        // off and hourly on gives HOURLY, and with all three off the result is an empty string.
        // filterType must be non-null for the switch.
        String sType = "";

        switch (filterType)
        {
            case "FILTER_DATE_MONTHLY":
            {
                if (getEnabledMonthly())
                    sType = "MONTHLY";
                else if (getEnabledDaily())
                    sType = "DAILY";
                else if (getEnabledHourly())
                    sType = "HOURLY";
                break;
            }
            case "FILTER_DATE_DIARY":
            {
                if (getEnabledDaily())
                    sType = "DAILY";
                else if (getEnabledHourly())
                    sType = "HOURLY";
                else if (getEnabledMonthly())
                    sType = "MONTHLY";
                break;
            }
            default:
            {
                if (getEnabledHourly())
                    sType = "HOURLY";
                else if (getEnabledDaily())
                    sType = "DAILY";
                else if (getEnabledMonthly())
                    sType = "MONTHLY";
                break;
            }
        }

        return sType;
    }

    public String getPreferredPriceValue(String filterType)
    {
        Money mPrice;
        // The empty type from a garage with no period enabled falls to default and uses the hourly
        // Price, like HOURLY.
        switch (getPriceTypeByFilterType(filterType))
        {
            case "DAILY":
                mPrice = new Money(getCurrency(), getPriceDaily().toString());
                break;
            case "MONTHLY":
                mPrice = new Money(getCurrency(), getPriceMonthly().toString());
                break;
            default:
                mPrice = new Money(getCurrency(), getPrice().toString());
                break;
        }

        // The %s format returns the formatted value's text unchanged.
        return String.format("%s", mPrice.getFormattedValue());
    }

    public String getPreferredPriceType(String filterType, Context context)
    {
        String sType;
        // Uses the same choice as getPreferredPriceValue, so the abbreviation matches the amount
        // shown; an empty type gets the hourly abbreviation.
        switch (getPriceTypeByFilterType(filterType))
        {
            case "DAILY":
                sType = context.getString(R.string.price_daily_abb);
                break;
            case "MONTHLY":
                sType = context.getString(R.string.price_monthly_abb);
                break;
            default:
                sType = context.getString(R.string.price_hourly_abb);
                break;
        }

        return sType;
    }

    public boolean isFree()
    {
        // Free only when all three prices are zero or below, whether or not each period is
        // enabled; e.g. Price 0, PriceDaily 5 and PriceMonthly 0 is not free.
        return getPrice() <= 0 && getPriceDaily() <= 0 && getPriceMonthly() <= 0;
    }

    /**
     * Passed with the chosen price into Money in getPreferredPriceValue.
     */
    public String getCurrency()
    {
        return Currency;
    }

    public void setCurrency(String currency)
    {
        Currency = currency;
    }
}
