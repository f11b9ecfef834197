/*
 * Serializable wrapper around a list of Rundata. The list starts as an empty ArrayList, so callers
 * can add to it at once.
 */
package com.prideren.client.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpLoadRun implements Serializable {
    public List<Rundata> rundatas = new ArrayList<>();
}
