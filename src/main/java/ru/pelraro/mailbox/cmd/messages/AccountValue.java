/*
 * Pairs a value with the account login it belongs to, both held in final fields; these commands
 * use it for parameters and results keyed by account.
 */
package ru.pelraro.mailbox.cmd.messages;

public class AccountValue<T> {
    private final String login;

    public T getValue() {
        return value;
    }

    private final T value;

    public AccountValue(T value, String login) {
        this.value = value;
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass means a subclass instance never equals a plain AccountValue; both
        // fields are then compared, with two nulls counting as equal.
        if (o == null || getClass() != o.getClass())
            return false;

        AccountValue<?> test = (AccountValue<?>) o;
        return (value != null ? value.equals(test.value) : test.value == null) && (login != null ?
                login.equals(test.login) : test.login == null);
    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (login != null ? login.hashCode() : 0);
        return result;
    }
}
