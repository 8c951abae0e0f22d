package unnamed;

/**
 * One node of the recommendation tree read from data/Recomm.dat: the root holds the list version
 * in value and the types in entries; a type holds its name and its items in entries; an item (no
 * entries) holds its label in key, its intro in value and the address it opens in url.
 */
public final class RecommendList
{
    public String value;
    public String name;
    public String key;
    public String url;
    /**
     * Null for an item; the root and each type hold their children here.
     */
    public RecommendList[] entries;
}
