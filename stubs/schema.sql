-- Stand-in for the finance web server, for local runs and tests only.
-- Tables of its own that the stub server (com.solrevia.stub.FinanceStubServer) needs:
-- its sign-in users, its access tokens and its import inbox. The finance tables themselves
-- (accounts, transactions, ...) come from src/main/resources/schema.sql.
-- Safe to run repeatedly. FinanceStubServer also runs this file at start (with the
-- "solrevia_" prefix swapped for its configured one).
-- password_hash = hex SHA-256 of (salt + password), both as UTF-8 text.

CREATE TABLE IF NOT EXISTS solrevia_stub_users (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  username VARCHAR(80) NOT NULL,
  password_hash CHAR(64) NOT NULL,
  salt VARCHAR(64) NOT NULL,
  display_name VARCHAR(120) NOT NULL,
  role VARCHAR(30) NOT NULL DEFAULT 'user',
  person_id BIGINT UNSIGNED NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uq_stub_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS solrevia_stub_tokens (
  token CHAR(64) NOT NULL,
  user_id BIGINT UNSIGNED NOT NULL,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (token),
  KEY idx_stub_token_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- txn_type: 'income' | 'expense'; status: 'pending' | anything else once handled.
CREATE TABLE IF NOT EXISTS solrevia_stub_inbox (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  source VARCHAR(80) NOT NULL DEFAULT '',
  description VARCHAR(255) NOT NULL,
  amount DECIMAL(14,2) NOT NULL,
  txn_date DATE NOT NULL,
  txn_type VARCHAR(20) NOT NULL DEFAULT 'expense',
  status VARCHAR(20) NOT NULL DEFAULT 'pending',
  suggested_category VARCHAR(120) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY idx_stub_inbox_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Demo user: username demo, password demo123.
INSERT IGNORE INTO solrevia_stub_users (username, password_hash, salt, display_name, role, person_id)
VALUES ('demo', '44bc0c140c7795721341e750c882925272ed7d422b053fccf8e2950d4ad4b084',
        'b28f9bbee380a16855abf9b2b4ffd5a4', 'Demo', 'admin', NULL);
