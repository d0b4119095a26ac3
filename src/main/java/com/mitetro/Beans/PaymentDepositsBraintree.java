/*
 * Models a response that holds a message and an array of deposit records. Each record carries
 * nested extra data split into business, individual and funding details, and the business and
 * individual parts each have their own address. Every class here is a mutable holder: its setters
 * store values without checks and its getters return them by reference, so unset fields read as
 * null or false. The nested types are non-static inner classes, so code that creates them directly
 * needs an instance of each enclosing class, as in deposits.new _dataEntity() and then record.new
 * Extra_dataEntity().
 */
package com.mitetro.Beans;

public class PaymentDepositsBraintree {

    private String _message;
    /**
     * The array is kept and returned as given, so null means no records were set, while an empty
     * array is a separate, set value.
     */
    private _dataEntity[] _data;

    public void set_message(String _message) {
        this._message = _message;
    }

    /**
     * Replaces the whole array in one step; it is not merged with records set earlier.
     */
    public void set_data(_dataEntity[] _data) {
        this._data = _data;
    }

    public String get_message() {
        return _message;
    }

    /**
     * No copy is made, so changing elements of the returned array changes this object's records.
     */
    public _dataEntity[] get_data() {
        return _data;
    }

    /**
     * Each record keeps a hidden reference to the PaymentDepositsBraintree instance it was created
     * from, as every non-static inner class instance does.
     */
    public class _dataEntity {
        private String id;
        private String approved;
        private String created;
        private String status;
        private String status_msg;
        private String carrier;
        private String user;
        private String ptype;
        private String carrier_id;
        /**
         * Null until setExtra_data is called, so callers reaching into the business, individual or
         * funding parts must check each level.
         */
        private Extra_dataEntity extra_data;

        public void setId(String id) {
            this.id = id;
        }

        public void setApproved(String approved) {
            this.approved = approved;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStatus_msg(String status_msg) {
            this.status_msg = status_msg;
        }

        public void setCarrier(String carrier) {
            this.carrier = carrier;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public void setPtype(String ptype) {
            this.ptype = ptype;
        }

        public void setCarrier_id(String carrier_id) {
            this.carrier_id = carrier_id;
        }

        public void setExtra_data(Extra_dataEntity extra_data) {
            this.extra_data = extra_data;
        }

        public String getId() {
            return id;
        }

        public String getApproved() {
            return approved;
        }

        public String getCreated() {
            return created;
        }

        public String getStatus() {
            return status;
        }

        public String getStatus_msg() {
            return status_msg;
        }

        public String getCarrier() {
            return carrier;
        }

        public String getUser() {
            return user;
        }

        public String getPtype() {
            return ptype;
        }

        public String getCarrier_id() {
            return carrier_id;
        }

        public Extra_dataEntity getExtra_data() {
            return extra_data;
        }

        /**
         * Groups the three detail blocks; none of them is required, and each stays null until its
         * setter runs.
         */
        public class Extra_dataEntity {
            private String master_merchant_account_id;
            /**
             * A boolean field defaults to false, so an unset flag reads as not accepted.
             */
            private boolean tos_accepted;
            private BusinessEntity business;
            private IndividualEntity individual;
            private FundingEntity funding;

            public void setFunding(FundingEntity funding) {
                this.funding = funding;
            }

            public void setIndividual(IndividualEntity individual) {
                this.individual = individual;
            }

            public void setMaster_merchant_account_id(String master_merchant_account_id) {
                this.master_merchant_account_id = master_merchant_account_id;
            }

            public void setBusiness(BusinessEntity business) {
                this.business = business;
            }

            /**
             * Passing false and never calling this setter leave the same state, so the getter
             * cannot tell an explicit false from an unset flag.
             */
            public void setTos_accepted(boolean tos_accepted) {
                this.tos_accepted = tos_accepted;
            }

            public FundingEntity getFunding() {
                return funding;
            }

            public IndividualEntity getIndividual() {
                return individual;
            }

            public String getMaster_merchant_account_id() {
                return master_merchant_account_id;
            }

            public BusinessEntity getBusiness() {
                return business;
            }

            public boolean isTos_accepted() {
                return tos_accepted;
            }

            /**
             * Holds the funding details as plain text, so numbers such as account_number and
             * routing_number keep any leading zeros and are not checked for format.
             */
            public class FundingEntity {
                private String destination;
                private String email;
                private String mobile_phone;
                private String account_number;
                private String routing_number;
                private String descriptor;

                public void setMobile_phone(String mobile_phone) {
                    this.mobile_phone = mobile_phone;
                }

                /**
                 * Stored unmodified, so any spaces or separators in the number are kept as given.
                 */
                public void setAccount_number(String account_number) {
                    this.account_number = account_number;
                }

                public void setRouting_number(String routing_number) {
                    this.routing_number = routing_number;
                }

                public void setEmail(String email) {
                    this.email = email;
                }

                public void setDescriptor(String descriptor) {
                    this.descriptor = descriptor;
                }

                public void setDestination(String destination) {
                    this.destination = destination;
                }

                public String getMobile_phone() {
                    return mobile_phone;
                }

                public String getAccount_number() {
                    return account_number;
                }

                public String getRouting_number() {
                    return routing_number;
                }

                public String getEmail() {
                    return email;
                }

                public String getDescriptor() {
                    return descriptor;
                }

                public String getDestination() {
                    return destination;
                }
            }

            /**
             * Holds personal details as text; date_of_birth is not parsed, so its format is
             * whatever the setter was given.
             */
            public class IndividualEntity {
                private String first_name;
                private String phone;
                private String email;
                /**
                 * Inside this class the simple name AddressEntity resolves to the member class
                 * declared below, not to the one inside BusinessEntity.
                 */
                private AddressEntity address;
                private String date_of_birth;
                private String ssn;
                private String last_name;

                public void setFirst_name(String first_name) {
                    this.first_name = first_name;
                }

                public void setPhone(String phone) {
                    this.phone = phone;
                }

                public void setEmail(String email) {
                    this.email = email;
                }

                public void setAddress(AddressEntity address) {
                    this.address = address;
                }

                public void setDate_of_birth(String date_of_birth) {
                    this.date_of_birth = date_of_birth;
                }

                public void setSsn(String ssn) {
                    this.ssn = ssn;
                }

                public void setLast_name(String last_name) {
                    this.last_name = last_name;
                }

                public String getFirst_name() {
                    return first_name;
                }

                public String getPhone() {
                    return phone;
                }

                public String getEmail() {
                    return email;
                }

                public AddressEntity getAddress() {
                    return address;
                }

                public String getDate_of_birth() {
                    return date_of_birth;
                }

                public String getSsn() {
                    return ssn;
                }

                public String getLast_name() {
                    return last_name;
                }

                /**
                 * Creating one needs an IndividualEntity instance, as in individual.new
                 * AddressEntity(), and among the setters here only IndividualEntity.setAddress
                 * accepts it.
                 */
                public class AddressEntity {
                    private String region;
                    private String postal_code;
                    private String locality;
                    private String street_address;

                    public void setRegion(String region) {
                        this.region = region;
                    }

                    public void setPostal_code(String postal_code) {
                        this.postal_code = postal_code;
                    }

                    public void setLocality(String locality) {
                        this.locality = locality;
                    }

                    /**
                     * The street part is one string, so several address lines stay in one value
                     * with whatever separators the caller used.
                     */
                    public void setStreet_address(String street_address) {
                        this.street_address = street_address;
                    }

                    public String getRegion() {
                        return region;
                    }

                    public String getPostal_code() {
                        return postal_code;
                    }

                    public String getLocality() {
                        return locality;
                    }

                    public String getStreet_address() {
                        return street_address;
                    }
                }
            }

            /**
             * Holds company details as text; tax_id is stored as given, without format checks.
             */
            public class BusinessEntity {
                private String legal_name;
                /**
                 * Here AddressEntity means the member class declared inside BusinessEntity; the
                 * class of the same name in IndividualEntity is a different type.
                 */
                private AddressEntity address;
                private String tax_id;
                private String dba_name;

                public void setLegal_name(String legal_name) {
                    this.legal_name = legal_name;
                }

                public void setAddress(AddressEntity address) {
                    this.address = address;
                }

                public void setTax_id(String tax_id) {
                    this.tax_id = tax_id;
                }

                public void setDba_name(String dba_name) {
                    this.dba_name = dba_name;
                }

                public String getLegal_name() {
                    return legal_name;
                }

                /**
                 * Returns the stored address by reference, so edits made through it change this
                 * business's address.
                 */
                public AddressEntity getAddress() {
                    return address;
                }

                public String getTax_id() {
                    return tax_id;
                }

                public String getDba_name() {
                    return dba_name;
                }

                /**
                 * Has the same four fields as the individual address but is a separate type, so an
                 * address built for one entity cannot be assigned to the other; copying one needs
                 * a setter call for each field.
                 */
                public class AddressEntity {
                    private String region;
                    private String postal_code;
                    private String locality;
                    private String street_address;

                    public void setRegion(String region) {
                        this.region = region;
                    }

                    public void setPostal_code(String postal_code) {
                        this.postal_code = postal_code;
                    }

                    public void setLocality(String locality) {
                        this.locality = locality;
                    }

                    public void setStreet_address(String street_address) {
                        this.street_address = street_address;
                    }

                    public String getRegion() {
                        return region;
                    }

                    public String getPostal_code() {
                        return postal_code;
                    }

                    public String getLocality() {
                        return locality;
                    }

                    public String getStreet_address() {
                        return street_address;
                    }
                }
            }
        }
    }
}
