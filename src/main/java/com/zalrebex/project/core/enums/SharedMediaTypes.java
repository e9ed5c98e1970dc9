package com.zalrebex.project.core.enums;

/** The tabs of the shared media screen: photos and videos, links, documents. */
public enum SharedMediaTypes {
    MEDIA,
    LINK,
    FILE
}
