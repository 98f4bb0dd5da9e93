package ru.pelraro.fragments.mailbox.newmail;

public final class StringPair {
    final String name;
    final String address;

    public StringPair(String name, String address) {
        this.address = address;
        this.name = name;
    }

    public StringPair(String address) {
        // With one argument the address is also used as the name.
        this(address, address);
    }

    public String getName() {
        return name;
    }
}
