// Stand-in for Google Analytics' ecommerce Product: the fields a hit reports.
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private String id;
    private String name;
    private double price;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    @Override
    public String toString() {
        return id + "/" + name + "/" + price;
    }
}
