/*
 * Replaces three accented letters with their UTF-8 percent-encodings, leaving all other characters
 * unchanged.
 */
package io.dravitra.u470584465854a929095.utils;

public class URLConverter {

    public static String encode(String url){
        if(url == null)
            return null;
        url = url.replaceAll("é","%C3%A9");
        url = url.replaceAll("è","%C3%A8");
        url = url.replaceAll("à","%C3%A0");

        return url;
    }
}
