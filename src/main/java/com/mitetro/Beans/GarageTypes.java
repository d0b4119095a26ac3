package com.mitetro.Beans;

/**
 * The garage_types global value wrapped as {"types": [...]}. A type with enabled null counts as
 * enabled.
 */
public class GarageTypes {
    private TypesEntity[] types;

    public TypesEntity[] getTypes() {
        return types;
    }

    public void setTypes(TypesEntity[] types) {
        this.types = types;
    }

    public static class TypesEntity {
        private String id;
        private String name;
        private Boolean enabled;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }
}
