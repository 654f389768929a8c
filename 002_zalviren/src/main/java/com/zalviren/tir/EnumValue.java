/*
 * Wraps an enum constant as its declaring type plus constant name, so a value can be built from a
 * name alone and the real constant looked up later. getEnum resolves the constant on its first
 * call and caches it. equals and hashCode use only the type and the name, so a name-built value
 * equals one built from the live constant.
 */
package com.zalviren.tir;

public final class EnumValue {

    private final Class<?> enumType;
    /**
     * Not final because getEnum fills it on first lookup; it stays null until then for values
     * built from a name.
     */
    private Enum<?> enumConstant;
    private final String name;

    public EnumValue(final String name, final Class<?> enumType) {
        this.enumType = enumType;
        this.name = name;

        this.enumConstant = null;
    }

    public EnumValue(Enum<?> enumValue) {
        this.enumType = enumValue.getClass();
        this.name = enumValue.name();

        this.enumConstant = enumValue;
    }

    public final String getName() {
        return this.name;
    }

    public final Enum<?> getEnum() {
        if (this.enumConstant != null) {
            return this.enumConstant;
        }

        // Linear scan by name over the type's constants; a match is cached so later calls return
        // at the top.
        for (Object enumConstant : this.enumType.getEnumConstants()) {
            if (((Enum<?>) enumConstant).name().equals(this.name)) {
                this.enumConstant = (Enum<?>) enumConstant;

                return (Enum<?>) enumConstant;
            }
        }

        // Reached when no constant of the type has this name.
        throw new RuntimeException("Enum value " + this.name
                + " doesn't exist on type " + this.enumType);
    }

    @Override
    public final String toString() {
        return this.enumType + "." + this.name;
    }

    @Override
    public final boolean equals(Object instance) {
        if (!(instance instanceof EnumValue)) {
            return false;
        }

        if (this.enumType.equals(((EnumValue) instance).enumType)
                && this.name.equals(((EnumValue) instance).name)) {
            return true;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Combines both fields used by equals; for example, a type hash of 10 and a name hash of 3
        // give 31 * 10 + 3 = 313.
        return 31 * this.enumType.hashCode() + this.name.hashCode();
    }
}
