/*
 * Catalogs search templates per app, keyed by package name, each with a display title and a brand
 * color, and answers lookups against that table. map() builds a fresh HashMap of new DeepSearchWeb
 * objects on every call. So contains, get, isPremium, getPremiumDeepSearches and getDeepSearch
 * each rebuild the whole table, and no state carries over between calls. Templates mark the query
 * position with SEARCH_QUERY; this class only stores them. getPremiumDeepSearches turns premium
 * entries into store Advertisement results.
 */
package com.welrifen.search.sources;

import android.content.Intent;
import android.net.Uri;

import com.welrifen.search.model.deepsearch.DeepSearchWeb;
import com.welrifen.search.model.searchresult.Advertisement;
import com.welrifen.search.model.searchresult.SearchResult;

import getdatafor.GetDataFor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeepSearches {
    private static final String FEELING_LUCKY_URL = "http://www.google.com/search?btnI&q=SEARCH_QUERY";
    public static boolean contains(String packageName) {
        return map().containsKey(packageName);
    }

    /**
     * HashMap.get returns null for a package not in the table.
     */
    public static DeepSearchWeb get(String packageName) {
        return map().get(packageName);
    }

    /**
     * Each call builds the table anew. Keys are all distinct, so no put overwrites an earlier one.
     * A new entry whose package name is already present would silently replace it.
     */
    private static HashMap<String, DeepSearchWeb> map() {
        HashMap<String, DeepSearchWeb> deepSearchHashMap = new HashMap<>();
        deepSearchHashMap.put("com.google.android.gm",
                new DeepSearchWeb()
                        .setSearchTemplate("https://mail.google.com/mail/mu/mp/300/#tl/search/SEARCH_QUERY")
                        .setTitle("Gmail")
                        .setColor("#dc4a3d"));

        deepSearchHashMap.put("com.dropbox.android",
                new DeepSearchWeb()
                        .setSearchTemplate("https://www.dropbox.com/m/search?path=%2F&search_string=SEARCH_QUERY")
                        .setTitle("Dropbox")
                        .setColor("#78ace3"));

        deepSearchHashMap.put("com.linkedin.android",
                new DeepSearchWeb()
                        .setSearchTemplate("https://www.google.com/search?q=SEARCH_QUERY site:linkedin.com&btnI")
                        .setTitle("LinkedIn")
                        .setColor("#1b86bc"));

        deepSearchHashMap.put("com.android.vending",
        new DeepSearchWeb()
                .setSearchTemplate("https://play.google.com/store/search?q=SEARCH_QUERY")
                .setTitle("Play Store")
                .setColor("#25bbc3"));

        deepSearchHashMap.put("com.yelp.android",
        new DeepSearchWeb()
                .setSearchTemplate("http://www.yelp.com/search?find_desc=SEARCH_QUERY")
                .setTitle("Yelp")
                .setColor("#c41200"));

        deepSearchHashMap.put("com.google.android.apps.maps",
        new DeepSearchWeb()
                .setSearchTemplate("geo:0,0?q=SEARCH_QUERY")
                .setTitle("Maps")
                .setColor("#dc4a3d"));

        deepSearchHashMap.put("com.ubercab",
        new DeepSearchWeb()
                .setSearchTemplate("uber://?action=setPickup&pickup=my_location&dropoff=SEARCH_QUERY")
                .setTitle("Uber")
                .setColor("#3e3c4a"));

        deepSearchHashMap.put("com.google.android.apps.docs",
        new DeepSearchWeb()
                .setSearchTemplate("https://drive.google.com/drive/mobile#search?q=SEARCH_QUERY")
                .setTitle("Drive")
                .setColor("#4587f4"));

        deepSearchHashMap.put("org.wikipedia",
        new DeepSearchWeb()
                .setSearchTemplate("https://en.wikipedia.org/w/index.php?search=SEARCH_QUERY")
                .setTitle("Wikipedia")
                .setColor("#999999"));

        deepSearchHashMap.put("com.laurencedawson.reddit_sync",
        new DeepSearchWeb()
                .setSearchTemplate("https://m.reddit.com/search?q=SEARCH_QUERY")
                .setTitle("Reddit")
                .setColor("#336699"));

        deepSearchHashMap.put("com.duckduckgo.mobile.android",
        new DeepSearchWeb()
                .setSearchTemplate("https://duckduckgo.com/?q=SEARCH_QUERY")
                .setTitle("DuckDuckGo")
                .setColor("#de5833"));

        deepSearchHashMap.put("com.rdio.android.ui",
        new DeepSearchWeb()
                .setSearchTemplate("https://www.google.com/search?q=-inurl%3A(htm%7Chtml%7Cphp%7Cpdf)%20intitle%3A%22index%20of%22%20%20%22last%20modified%22%20%20%22parent%20directory%22%20%20description%20%20size%20%20(wma%7Cmp3%7Cogg)%20%22SEARCH_QUERY%22")
                .setTitle("MP3")
                .setColor("#C71585"));

        deepSearchHashMap.put("com.waze",
        new DeepSearchWeb()
                .setSearchTemplate("waze://?q=SEARCH_QUERY")
                .setTitle("Waze")
                .setColor("#93c4d3"));

        deepSearchHashMap.put("com.microsoft.office.outlook",
        new DeepSearchWeb()
                .setSearchTemplate("https://mail.live.com/m/folders.m/?q=SEARCH_QUERY")
                .setTitle("Outlook")
                .setColor("#0073c7"));

        deepSearchHashMap.put("com.netgate",
        new DeepSearchWeb()
                .setSearchTemplate("https://wwws.mint.com/transaction.event#location:%7B%22query%22%3A%22SEARCH_QUERY%22%2C%22offset%22%3A0%2C%22typeFilter%22%3A%22cash%22%2C%22typeSort%22%3A8%7D")
                .setTitle("Mint")
                .setColor("#00c870"));

        deepSearchHashMap.put("com.facebook.katana",
        new DeepSearchWeb()
                .setSearchTemplate("https://m.facebook.com/graphsearch/str/SEARCH_QUERY/keywords_top")
                .setTitle("Facebook")
                .setColor("#3765a3"));

        deepSearchHashMap.put("com.trello",
        new DeepSearchWeb()
                .setSearchTemplate("https://trello.com/search?q=SEARCH_QUERY")
                .setTitle("Trello")
                .setColor("#026aa7"));

        deepSearchHashMap.put("com.microsoft.skydrive",
        new DeepSearchWeb()
                .setSearchTemplate("https://onedrive.live.com/?qt=search&q=SEARCH_QUERY")
                .setTitle("OneDrive")
                .setColor("#2350a3"));

        deepSearchHashMap.put("com.android.chrome",
        new DeepSearchWeb()
                .setSearchTemplate("http://www.google.com/search?q=SEARCH_QUERY")
                .setTitle("Chrome")
                .setColor("#4C8BF4"));

        deepSearchHashMap.put("com.google.android.keep",
        new DeepSearchWeb()
                .setSearchTemplate("https://keep.google.com/#search/text=SEARCH_QUERY")
                .setTitle("Keep")
                .setColor("#F4B400"));

        deepSearchHashMap.put("com.wolfram.android.alpha",
        new DeepSearchWeb()
                .setSearchTemplate("http://m.wolframalpha.com/input/?i=SEARCH_QUERY")
                .setTitle("Wolfram Alpha")
                .setColor("#ED3A4C"));

        deepSearchHashMap.put("com.amazon.mShop.android.shopping",
        new DeepSearchWeb()
                .setSearchTemplate("http://www.amazon.com/s/?k=SEARCH_QUERY")
                .setTitle("Amazon")
                .setColor("#FC9A18"));

        // Instagram has no dedicated template; it gets a Google "Feeling Lucky" search that adds
        // the app's name to the query.
        deepSearchHashMap.put("com.instagram.android", guessFeelingLuckyDeepSearch("Instagram"));

        deepSearchHashMap.put("com.google.android.apps.translate",
        new DeepSearchWeb()
                .setSearchTemplate("https://translate.google.com/#auto/USER_LOCAL/SEARCH_QUERY")
                .setTitle("Google Translate")
                .setColor("#4e8df1"));

        deepSearchHashMap.put("com.meetup",
        new DeepSearchWeb()
                .setSearchTemplate("http://www.meetup.com/find/?allMeetups=false&keywords=SEARCH_QUERY&radius=25")
                .setTitle("Meetup")
                .setColor("#E0393D"));

        return deepSearchHashMap;
    }

    /**
     * Returns false for a package that isn't in the table instead of failing on the null lookup.
     */
    public static boolean isPremium(String packageName) {
        DeepSearchWeb deepSearchWeb = get(packageName);
        return (deepSearchWeb != null && deepSearchWeb.isPremium());
    }

    public static List<SearchResult> getPremiumDeepSearches() {
        List<SearchResult> premiums = new ArrayList<>();
        // This iterates a HashMap, so the order of the premium list is unspecified.
        for (Map.Entry<String, DeepSearchWeb> entry : DeepSearches.map().entrySet()) {
            if (entry.getValue().isPremium()) {
                String packageName = entry.getKey();
                Intent marketIntent = SearchResult.getMarketIntent(packageName);
                Advertisement item = new Advertisement();
                item.setTitle(entry.getValue().getTitle());
                item.setIntent(marketIntent);
                // The thumbnail is a remote icon URL built from the package name plus the value of
                // GetDataFor.key().
                item.setThumbnailParameter("https://icons.example/icon?package=" +
                        packageName + "&key=" + GetDataFor.key());
                premiums.add(item);
            }
        }
        return premiums;
    }

    public static DeepSearchWeb getDeepSearch(String name) {
        // A linear scan comparing titles without regard to case, using the default locale's
        // lowercasing. A null name throws NullPointerException. Titles in the table are distinct
        // even ignoring case, so at most one entry can match.
        Iterator<DeepSearchWeb> iterator = map().values().iterator();
        while (iterator.hasNext()) {
            DeepSearchWeb deepSearch = iterator.next();
            if (deepSearch.getTitle().toLowerCase().equals(name.toLowerCase())) {
                return deepSearch;
            }
        }
        return null;
    }

    public static boolean matchesName(String name) {
        return getDeepSearch(name) != null;
    }

    private static DeepSearchWeb guessFeelingLuckyDeepSearch(String name) {
        // Uri.encode turns the leading space into %20. For "Instagram" the template becomes
        // "...q=SEARCH_QUERY%20Instagram", which appends the app name to the user's query.
        String uriEncodedParameter = Uri.encode(" " + name, "utf-8");
        String searchTemplate = FEELING_LUCKY_URL + uriEncodedParameter;

        return new DeepSearchWeb()
                .setSearchTemplate(searchTemplate)
                .setTitle(name)
                .setColor("#000000");
    }
}
