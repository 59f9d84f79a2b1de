CREATE TABLE timeMeasure (
    timeMeasureId CHAR(36) NOT NULL PRIMARY KEY,
    transponderNumber VARCHAR(20) NOT NULL,
    `timestamp` DATETIME(1) NOT NULL
);
