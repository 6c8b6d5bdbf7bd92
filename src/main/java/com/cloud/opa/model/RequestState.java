/*
 * Mutable record of a key with a counter, a timestamp and a token. The timestamp stays 0 and the
 * token null until their setters run, and increment adds one to the count given at construction.
 */
package com.cloud.opa.model;

public class RequestState {

    private String key;

    private long timestamp;

    private int count;

    private String token;


    public RequestState(String key, int count){
        this.key = key;
        this.count = count;
    }



    public void setCount(int count) {
        this.count = count;
    }



    public String getKey() {
        return key;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public void increment() {
        this.count += 1;
    }

    public int getCount() {
        return this.count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token){
        this.token = token;
    }
}
