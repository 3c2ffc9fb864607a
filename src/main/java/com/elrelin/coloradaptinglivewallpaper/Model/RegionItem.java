/*
 * Holds one region entry: the filter id it belongs to, the region id and the region name. All
 * three are strings.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class RegionItem {
    private String filterId;
    private String regionId;
    private String regionName;

    /**
     * Leaves all three fields null, to be filled through the setters.
     */
    public RegionItem() { }

    /**
     * Arguments are filterId, regionId and regionName, in that order; all are Strings, so swapped
     * arguments still compile.
     */
    public RegionItem(String filterId, String regionId, String regionName) {
        this.filterId = filterId;
        this.regionId = regionId;
        this.regionName = regionName;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    @Override
    public String toString() {
        // Quotes each value; null fields print as 'null'.
        return "RegionItem{" +
                "filterId='" + filterId + '\'' +
                ", regionId='" + regionId + '\'' +
                ", regionName='" + regionName + '\'' +
                '}';
    }
}
