package se.zalrodex.webservices.rest.cartadis.cocad.memory;

/**
 * The user COCAD authenticated for a copy session.
 */
public class Auth {

    private User au;

    public User getAu() {
        return au;
    }

    public static class User {

        private String user_id;
        private float user_credit;
        private String acc_last;

        public String getUser_id() {
            return user_id;
        }

        public float getUser_credit() {
            return user_credit;
        }

        /**
         * @return the user's last billing code.
         */
        public String getAcc_last() {
            return acc_last;
        }
    }
}
