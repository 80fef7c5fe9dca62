/*
 * Sends the query as keywords in a single ItemSearch request, then streams the XML reply through a
 * pull parser that builds one AmazonProduct per Item element. search owns the connection and
 * closes the stream after parsing. parse keeps only the item being filled and a flag that says
 * whether the parser is inside a MediumImage element.
 */
package com.welrifen.search.amazon;

import android.net.Uri;
import android.util.Xml;

import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.model.searchresult.AmazonProduct;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.remote.AsyncSearchRemote;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks products up with the Product Advertising API's ItemSearch and turns each item into an
 * AmazonProduct that opens its detail page.
 */
public class ProductSearch {

    /**
     * Returns null after an I/O or parse failure, like the remote sources do.
     */
    public static List<SearchResult> search(String query) {
        String url = "https://webservices.amazon.com/onca/xml?Service=AWSECommerceService" +
                "&Operation=ItemSearch&SearchIndex=All&ResponseGroup=Images,ItemAttributes&Keywords=" +
                Uri.encode(query);

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws IOException when the reply has an HTTP error status, so an
            // error reply ends in the null return rather than an empty list.
            InputStream stream = conn.getInputStream();
            try {
                return parse(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            ExceptionCatcher.catchError(e);
        } catch (XmlPullParserException e) {
            ExceptionCatcher.catchError(e);
        }
        return null;
    }

    /**
     * Reads Items/Item: DetailPageURL, MediumImage/URL and ItemAttributes/Title.
     */
    private static List<SearchResult> parse(InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);

        List<SearchResult> results = new ArrayList<>();
        SearchResult product = null;
        boolean inMediumImage = false;

        // getName is null for text events, but name is only read once the event is known to be a
        // start or end tag.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("Item")) {
                    product = new AmazonProduct();
                } else if (product != null && name.equals("MediumImage")) {
                    inMediumImage = true;
                } else if (product != null && name.equals("DetailPageURL")) {
                    // nextText leaves the parser on the element's end tag, so the loop's next()
                    // steps past it and that end tag never arrives here as an END_TAG event.
                    product.setIntent(AsyncSearchRemote.browseIntent(parser.nextText()));
                } else if (product != null && inMediumImage && name.equals("URL")) {
                    product.setThumbnailParameter(parser.nextText());
                } else if (product != null && name.equals("Title")) {
                    product.setTitle(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("MediumImage")) {
                    inMediumImage = false;
                } else if (name.equals("Item") && product != null) {
                    results.add(product);
                    product = null;
                }
            }
        }

        return results;
    }
}
