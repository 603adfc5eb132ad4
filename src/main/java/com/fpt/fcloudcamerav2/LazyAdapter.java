package com.fpt.fcloudcamerav2;

/**
 * The type of AndroidJSONParsingActivity's adapter field; that screen binds its rows with a
 * SimpleAdapter instead.
 */
public class LazyAdapter {
}
