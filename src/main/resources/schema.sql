-- SolreVia base schema (MariaDB / MySQL).
--
-- The nine base tables that UnifiedFinanceService, PlanningV080Service and
-- RecurringFinanceService expect to exist already; none of the services creates
-- them. Table prefix is the services' default, "solrevia_".
--
-- Columns the services add themselves with ALTER TABLE ... ADD COLUMN on every
-- run are deliberately NOT listed here (the services' own tables -- budgets,
-- goals, projects, classification_rules, transaction_splits, audit_log,
-- account_balance_events -- are also created by the services):
--   transactions:           observations, balance_applied, installment_number,
--                           installment_total, interest_amount, payment_method,
--                           paid_card_id, paid_card_purchase_id, project_id, tags_json
--   card_purchases:         linked_transaction_id, settlement_only
--   accounts:               bank_code
--   card_invoices:          paid_date, paid_account_id, balance_applied
--   financing_installments: paid_account_id, balance_applied
--
-- Safe to run repeatedly (CREATE TABLE IF NOT EXISTS).

CREATE TABLE IF NOT EXISTS solrevia_accounts (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  name VARCHAR(120) NOT NULL,
  current_balance DECIMAL(14,2) NOT NULL DEFAULT 0,
  active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS solrevia_people (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  name VARCHAR(120) NOT NULL,
  active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- kind is 'income' or 'expense'; the services do INSERT IGNORE on (name, kind).
CREATE TABLE IF NOT EXISTS solrevia_categories (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  name VARCHAR(120) NOT NULL,
  kind VARCHAR(20) NOT NULL,
  active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id),
  UNIQUE KEY uq_category_name_kind (name, kind)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS solrevia_cards (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  person_id BIGINT UNSIGNED NULL,
  name VARCHAR(120) NOT NULL,
  closing_day TINYINT UNSIGNED NOT NULL,
  due_day TINYINT UNSIGNED NOT NULL DEFAULT 10,
  limit_amount DECIMAL(14,2) NOT NULL DEFAULT 0,
  active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type: 'income' | 'expense'; status: 'pending' | 'paid';
-- source: 'android' | 'manual' | 'notification'.
CREATE TABLE IF NOT EXISTS solrevia_transactions (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  person_id BIGINT UNSIGNED NULL,
  account_id BIGINT UNSIGNED NULL,
  category_id BIGINT UNSIGNED NULL,
  type VARCHAR(20) NOT NULL,
  description VARCHAR(255) NOT NULL,
  amount DECIMAL(14,2) NOT NULL,
  due_date DATE NOT NULL,
  paid_date DATE NULL,
  status VARCHAR(20) NOT NULL DEFAULT 'pending',
  source VARCHAR(30) NULL,
  PRIMARY KEY (id),
  KEY idx_tx_due (due_date),
  KEY idx_tx_account (account_id),
  KEY idx_tx_category (category_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row per card and reference month (stored as day 01); status: 'open' | 'paid'.
CREATE TABLE IF NOT EXISTS solrevia_card_invoices (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  card_id BIGINT UNSIGNED NOT NULL,
  reference_month DATE NOT NULL,
  due_date DATE NOT NULL,
  amount DECIMAL(14,2) NOT NULL DEFAULT 0,
  status VARCHAR(20) NOT NULL DEFAULT 'open',
  PRIMARY KEY (id),
  KEY idx_invoice_card_month (card_id, reference_month)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row per installment; invoice_month is the invoice's month as day 01,
-- installment_group a UUID shared by the installments of one purchase.
CREATE TABLE IF NOT EXISTS solrevia_card_purchases (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  card_id BIGINT UNSIGNED NOT NULL,
  person_id BIGINT UNSIGNED NULL,
  category_id BIGINT UNSIGNED NULL,
  description VARCHAR(255) NOT NULL,
  purchase_date DATE NOT NULL,
  amount DECIMAL(14,2) NOT NULL,
  invoice_month DATE NOT NULL,
  due_date DATE NOT NULL,
  installment_group VARCHAR(36) NULL,
  installment_number INT NOT NULL DEFAULT 1,
  installment_total INT NOT NULL DEFAULT 1,
  observations TEXT NULL,
  PRIMARY KEY (id),
  KEY idx_purchase_card_due (card_id, due_date),
  KEY idx_purchase_category (category_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS solrevia_financings (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  name VARCHAR(180) NOT NULL,
  total_installments INT NOT NULL DEFAULT 1,
  paid_installments INT NOT NULL DEFAULT 0,
  last_paid_date DATE NULL,
  next_due_date DATE NULL,
  active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- status: 'pending' | 'paid'.
CREATE TABLE IF NOT EXISTS solrevia_financing_installments (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
  financing_id BIGINT UNSIGNED NOT NULL,
  installment_number INT NOT NULL,
  amount DECIMAL(14,2) NOT NULL,
  due_date DATE NOT NULL,
  paid_date DATE NULL,
  status VARCHAR(20) NOT NULL DEFAULT 'pending',
  PRIMARY KEY (id),
  KEY idx_installment_financing (financing_id, installment_number),
  KEY idx_installment_due (due_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
