package com.obtarel.raqeb.model;

/**
 * Body of the calls that only report success; the app reads nothing from it.
 */
public class MessageResponsePojoModel {
}
