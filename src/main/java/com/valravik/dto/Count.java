/*
 * Serializable pair of visit and wink counts; both are boxed Integers, so they stay null when
 * built with the no-argument constructor and never set.
 */
package com.valravik.dto;

import java.io.Serializable;

public class Count implements Serializable {

    private Integer visit;
    private Integer wink;

    public Count() {
    }

    public Count(Integer visit, Integer wink) {
        this.visit = visit;
        this.wink = wink;
    }

    public Integer getVisit() {
        return visit;
    }

    public void setVisit(Integer visit) {
        this.visit = visit;
    }

    public Integer getWink() {
        return wink;
    }

    public void setWink(Integer wink) {
        this.wink = wink;
    }
}
