/*
 * Serializable value for one message recipient: contact id, display name, an accent-stripped copy
 * of the name for searching, address, type string, photo URI and lookup key. Two constructors take
 * contact data. The single-name constructor builds a placeholder from free text, with a random id
 * that is never positive. Equality compares ids only.
 */
package pt.solnotra.solnotra.recipient;

import java.io.Serializable;
import java.util.Random;

import pt.solnotra.solnotra.MessageUtils;

public class Recipient implements Serializable {

    private long id;
    private String name;
    private String normalizedName;
    private String address;
    private String type;
    private String photoUri;
    private String lookupKey;

    public Recipient(long id, String name, String address, String type, String photoUri, String lookupKey) {
        this.id = id;
        this.name = name;
        this.normalizedName = MessageUtils.removeAccents(name);
        this.address = address;
        this.type = type;
        this.photoUri = photoUri;
        this.lookupKey = lookupKey;
    }

    public Recipient(long id, String name, String address, String type, String photoUri) {
        this.id = id;
        this.name = name;
        this.normalizedName = MessageUtils.removeAccents(name);
        this.address = address;
        this.type = type;
        this.photoUri = photoUri;
        this.lookupKey = null;
    }

    public Recipient(String name) {
        this.id = generateId();
        this.name = name;
        // Unlike in the other constructors, the name is not passed through removeAccents here.
        this.normalizedName = name;
        this.address = name;
        // "-1" still parses as an integer where the adapter turns the type into a label.
        this.type = "-1";
        this.photoUri = null;
        this.lookupKey = null;
    }

    private long generateId() {
        int randomNegativeInt = new Random().nextInt();
        // Folds the value to non-positive: 42 becomes -42, -7 stays -7 and 0 stays 0.
        // Integer.MIN_VALUE stays negative because its negation overflows back to itself.
        return randomNegativeInt < 0 ? randomNegativeInt : -randomNegativeInt;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Recipient)) {
            return false;
        }

        // Other fields are ignored, so two placeholders with the same text but different random
        // ids are unequal.
        return id == ((Recipient) o).id;
    }

    @Override
    public String toString() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getLookupKey() {
        return lookupKey;
    }

}
