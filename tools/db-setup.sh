#!/usr/bin/env bash
# Creates the SolreVia MariaDB database and user, then loads the base schema.
#
# Run as root on Debian with mariadb-server installed and running; connects as
# root through the unix socket. Idempotent: safe to run any number of times.
#
#   sudo tools/db-setup.sh
#
# Optional overrides: DB_NAME (default solrevia), DB_USER (default solrevia),
# DB_PASSWORD (default solrevia).
#
# Loads src/main/resources/schema.sql, then every stubs/*.sql (in name order) if any.
set -euo pipefail

DB_NAME="${DB_NAME:-solrevia}"
DB_USER="${DB_USER:-solrevia}"
DB_PASSWORD="${DB_PASSWORD:-solrevia}"

cd "$(dirname "${BASH_SOURCE[0]}")/.."

if [ "$(id -u)" -ne 0 ]; then
    echo "db-setup.sh: run as root (uses the MariaDB root account via the unix socket)." >&2
    exit 1
fi

if ! [[ "$DB_NAME" =~ ^[A-Za-z0-9_]+$ ]] || ! [[ "$DB_USER" =~ ^[A-Za-z0-9_]+$ ]]; then
    echo "db-setup.sh: DB_NAME and DB_USER may only contain letters, digits and underscores." >&2
    exit 1
fi

SCHEMA=src/main/resources/schema.sql
if [ ! -f "$SCHEMA" ]; then
    echo "db-setup.sh: $SCHEMA not found." >&2
    exit 1
fi

mariadb_root() {
    mariadb --protocol=socket --user=root "$@"
}

# Escape the password for a single-quoted SQL string literal.
pw_sql=${DB_PASSWORD//\\/\\\\}
pw_sql=${pw_sql//\'/\\\'}

echo "Creating database '$DB_NAME' and user '$DB_USER' (localhost, 127.0.0.1)..."
mariadb_root <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$pw_sql';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$pw_sql';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$pw_sql';
ALTER USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$pw_sql';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

echo "Loading $SCHEMA..."
mariadb_root --database="$DB_NAME" < "$SCHEMA"

shopt -s nullglob
for stub in stubs/*.sql; do
    echo "Loading $stub..."
    mariadb_root --database="$DB_NAME" < "$stub"
done
shopt -u nullglob

echo "Done: database '$DB_NAME' ready for user '$DB_USER'."
