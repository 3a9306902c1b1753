#!/bin/sh
# Makes 001_mitevan/src/main/resources/migration/DAMRequiredObjects.zip, the migration file of the
# image-store repositories DAMLink, DAMMaster, DAMVariants, DAMConfig and DAMVariantsSize
# (scripts/DamRequiredObjects.java). It stores them in the database of sharedConfig.properties,
# which must be a new one (scripts/db-create.sh), and migrates them out. Run it after the build.
set -e
DIR=$(cd "$(dirname "$0")/.." && pwd)
CP="$DIR/001_mitevan/target/webcm/WEB-INF/classes:$DIR/001_mitevan/target/webcm/WEB-INF/lib/*"
java -cp "$CP" "$DIR/scripts/DamRequiredObjects.java" "$DIR/001_mitevan/src/main/resources/migration/DAMRequiredObjects.zip"
